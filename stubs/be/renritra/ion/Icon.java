/*
 * Stand-in for the icon font library be.renritra.ion (not served by the registries; its R is the
 * app's own): the icons the app shows, each a character of the font in R.raw.ionicons, which here
 * is a copy of DejaVu Sans, so each icon is a plain symbol of that font.
 */
package be.renritra.ion;

public enum Icon {
    ion_help('?'),
    ion_social_android('\u263B'),
    ion_social_apple('\u25C6'),
    ion_iphone('\u25AF'),
    ion_ipad('\u25AD'),
    ion_ipod('\u266B'),
    ion_laptop('\u2328'),
    ion_ios7_monitor_outline('\u25A1'),
    ion_android_wifi('\u2302'),
    ion_printer('\u25A4');

    final char character;

    Icon(char character) {
        this.character = character;
    }
}
