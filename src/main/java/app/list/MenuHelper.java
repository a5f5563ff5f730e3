/*
 * Lazily created shared holder for a menu that adds items to it and logs each attempt. The menu
 * field must be set before addItem is used; until then addItem returns null.
 */
package app.list;

import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;

import app.billing.Logger;

public class MenuHelper {
  public static final String TAG = "d";

  public static volatile MenuHelper singleton;

  public Menu menu;

  public static MenuHelper getInstance() {
    if (singleton == null) {
      synchronized (MenuHelper.class) {
        if (singleton == null)
          singleton = new MenuHelper();
      }
    }
    return singleton;
  }

  public final MenuItem addItem(int resid, Spanned span) {
    if (menu == null) {
      Logger.debug(TAG, "add no menu");
      return null;
    }

    Logger.debug(TAG, "add id " + resid);
    // The resource id serves as both item id and sort order, so items appear in ascending id
    // order.
    return menu.add(Menu.NONE, resid, resid, span);
  }
}
