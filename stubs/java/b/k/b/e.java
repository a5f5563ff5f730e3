// Stand-in: adapter giving androidx's FragmentActivity the short name the app's code extends.
package b.k.b;

import androidx.fragment.app.FragmentActivity;

public class e extends FragmentActivity {
}
