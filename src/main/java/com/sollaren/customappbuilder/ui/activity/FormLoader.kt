package com.sollaren.customappbuilder.ui.activity

import android.content.Context
import android.os.AsyncTask

import com.sollaren.customappbuilder.data.DataAccess
import com.sollaren.customappbuilder.models.Form
import com.sollaren.customappbuilder.models.Module

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Process-wide holder for a single loaded form. Callers share one cached form, one in-flight task
 * and the most recent listener.
 */
object FormLoader
{
    /* The last form which was loaded */
    var form : Form? = null

    /* The last module for which form loading was requested */
    private var lastModule : Module? = null

    /* The current listener for form load events*/
    private var listener : FormLoaderListener? = null

    /* The internal logger for this class */
    private val Log : Logger = LoggerFactory.getLogger(FormLoader::class.java)

    /* The task currently loading a form */
    private var loaderTask : LoaderTask? = null

    /**
     * The worker thread for the form loader
     */
    private class LoaderTask (val context : Context, val module : Module, val loadCallback : (Form?) -> Unit) : AsyncTask<Void, Void, Form>()
    {
        /**
         * The task used for loading the form
         *
         * @param parameters The parameters to pass to the task (unused)
         *
         * @return The loaded form, or null if an error occurred
         */
        override fun doInBackground (vararg parameters : Void?) : Form?
        {
            Log.debug("doInBackground(): Loading form: Name={} CompanyModuleId={} Version={}",
                      module.name,
                      module.companyModuleId,
                      module.version
                     )

            // Cancellation is checked only once before the load starts. A cancel after this point
            // does not stop getModuleForm.
            if (!isCancelled)
            {
                val form = DataAccess.getInstance().getModuleForm(context, module.companyModuleId, module.version, module.defaultLangPack)

                Log.debug("doInBackground(): Form load finished")

                return form
            }
            else
            {
                Log.debug("doInBackground(): Form load cancelled")

                return null
            }
        }

        /**
         * Handles the form load command
         *
         * @param form The loaded form, or null if an error occurred
         */
        override fun onPostExecute (form : Form?)
        {
            // AsyncTask skips onPostExecute for a cancelled task, so a cancelled load never
            // overwrites form or notifies the listener.
            loadCallback.invoke(form)
        }
    }

    /**
     * Clears the data loader and any loaded forms
     */
    public fun clear ()
    {
        Log.debug("clear(): Enter")

        // Cancelling here means the old task's callback will not run and re-populate form after
        // the clear.
        loaderTask?.cancel(true)
        loaderTask = null

        // lastModule is kept, but with form set to null isFormLoaded() returns false for every
        // module.
        form = null
    }

    /**
     * Returns true if the given module's form has already been loaded
     *
     * @param module The module to check
     */
    public fun isFormLoaded (module : Module) : Boolean
    {
        // Module identity is decided by Module.equals.
        if ((lastModule != null) && lastModule == module && form != null)
        {
            Log.debug("isFormLoaded(): The form is already loaded")

            return true
        }

        Log.debug("isFormLoaded(): The form is not loaded yet")

        return false
    }

    /**
     * Loads the given module's form
     *
     * @param context The context used to load the form
     * @param listener The listener to use for load events
     * @param module The module whose form is to be loaded
     */
    public fun loadForm (context : Context, listener : FormLoaderListener, module : Module)
    {
        Log.debug("loadForm(): Enter")

        // The listener is replaced before any checks. A load already in progress therefore reports
        // to the newest caller, and earlier listeners are dropped.
        this.listener = listener

        if (isFormLoaded(module))
        {
            Log.debug("loadForm(): The form is already loaded - calling listener")

            // On a cache hit, the listener is called synchronously before loadForm returns.
            this.form?.let { listener.formLoaded(module, it) }

            return
        }

        if (loaderTask != null)
        {
            // lastModule is assigned only when a load completes, so the running task's own module
            // is compared instead.
            if (loaderTask?.module == module)
            {
                Log.debug("loadForm(): Requested form is already loading")

                return
            }
            else
            {
                Log.debug("loadForm(): A different form is already loading - cancelling it")

                loaderTask?.cancel(true)
                loaderTask = null
            }
        }

        Log.debug("loadForm(): Starting form loader")

        // The application context is passed so the background task holds no reference to the
        // calling activity.
        loaderTask = LoaderTask(context.applicationContext, module, { form: Form? ->
            this.form = form
            // A failed load also records the module and sets form to null, so isFormLoaded() stays
            // false for it.
            this.lastModule = module
            this.loaderTask = null

            if (form != null)
            {
                Log.debug("loadForm(): Form loaded - calling listener")

                // The listener is read when the load completes, not captured when the load starts.
                FormLoader.listener?.formLoaded(module, form)
            }
            else
            {
                Log.debug("loadForm(): Error loading form - calling listener")

                FormLoader.listener?.formLoadError()
            }
        }).also{ it.execute() }
    }
}
