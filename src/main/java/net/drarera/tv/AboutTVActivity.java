/*
 * Overrides only page, so every other behaviour comes from InstructionTVActivity, here showing the
 * "xcabout_link" page.
 */
package net.drarera.tv;

/**
 * TV twin of AboutActivity: the instruction page's screen showing the about page.
 */
public class AboutTVActivity extends InstructionTVActivity {

    @Override
    protected String page() {
        return "xcabout_link";
    }
}
