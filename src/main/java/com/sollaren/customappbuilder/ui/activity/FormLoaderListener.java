/*
 * Receives the result of a form load: the form with its module, or an error.
 */
package com.sollaren.customappbuilder.ui.activity;

import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.Module;

public interface FormLoaderListener {
    void formLoadError();
    void formLoaded(Module module, Form form);
}
