/*
 * Each test builds a RadioIconButton on the Robolectric application context, with a listener that
 * appends every reported checked state to changes. It then clicks the button through performClick
 * and checks both the button's state and what the listener received.
 */
package com.bellazo.android.snapbucket.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * EffectSelector's category buttons: a click checks a button and reports it once, a checked
 * button stays checked when clicked again, and a button with toggling off (Reset) never checks.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioIconButtonTest {

    /**
     * JUnit creates a new instance of the class for each test method, so this list starts empty in
     * every test.
     */
    private final List<Boolean> changes = new ArrayList<Boolean>();

    private RadioIconButton newButton() {
        RadioIconButton button = new RadioIconButton(RuntimeEnvironment.getApplication());
        button.setOnCheckedChangeListener(new ToggleIconButton.OnCheckedChangeListener() {
            public void onCheckedChanged(ToggleIconButton b, boolean isChecked) {
                changes.add(isChecked);
            }
        });
        return button;
    }

    @Test
    public void clickChecksOnceAndNeverUnchecks() {
        RadioIconButton button = newButton();
        button.performClick();
        // The second click hits a checked button. "[true]" is the list's toString after exactly
        // one report, so an extra report or an uncheck fails the test.
        button.performClick();
        assertTrue(button.isChecked());
        assertEquals("[true]", changes.toString());
    }

    @Test
    public void toggleDisabledNeverChecks() {
        RadioIconButton button = newButton();
        button.setToggleEnabled(false);
        button.performClick();
        assertFalse(button.isChecked());
        assertTrue(changes.isEmpty());
    }
}
