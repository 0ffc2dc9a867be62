/*
 * Runs only on Encore-based builds: the class-level assumption skips every test on other builds,
 * and the notice test also needs a secure build. One test opens the system-use notice from the
 * login screen and closes it before signing in. The other saves the second language pack from the
 * menu's language dialog and expects a module's Spanish name on the main screen.
 */
package com.sollaren.customappbuilder.signin;

import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.att.workforcemanager.R;
import com.sollaren.customappbuilder.DeviceHost;
import com.sollaren.customappbuilder.ui.fragment.LanguagePacksDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.SystemUseDialogFragment;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs only Encore builds have: the system-use notice at log-in (secure flavor) and language packs from the menu.
 * CI runs them in its second pass, built with -Dflavor=encoreSeccomm; other builds skip them.
 */
public class EncoreFlavorTest extends SignInCase {

    @BeforeClass
    public static void encoreBuildsOnly() {
        // A failed assumption in @BeforeClass marks the tests as skipped, not failed.
        assumeTrue("an Encore flavor", BuildConfigUtils.isEncoreBased());
    }

    @Test
    public void systemUseNoticeIsReadAndClosedBeforeSigningIn() throws Exception {
        assumeTrue(BuildConfigUtils.isSecure());
        click(R.id.system_use_text_container);
        press(SystemUseDialogFragment.class, R.id.button_close);
        await(() -> shown(SystemUseDialogFragment.class) == null);
        signInAsDanaToTheMenu();
    }

    @Test
    public void choosingSpanishFromTheMenuShowsTheModulesSpanishName() throws Exception {
        signInAsDanaToTheMenu();
        assertTrue(shadowOf(main).clickMenuItem(R.id.main_menu_select_language));
        await(() -> shown(LanguagePacksDialogFragment.class) != null && shown(LanguagePacksDialogFragment.class).getView() != null);
        ListView list = shown(LanguagePacksDialogFragment.class).getView().findViewById(R.id.language_packs_list);
        // Position 1 is the second pack in the list; the position also serves as the item id.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        press(LanguagePacksDialogFragment.class, R.id.language_packs_list_button_save);
        followToMain();
        await(() -> DeviceHost.visibleTexts(main).contains("Inspección de sitio"));
    }
}
