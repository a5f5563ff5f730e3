/*
 * Returns a new one-element list holding the purchasable product id.
 */
package app.main;

import java.util.ArrayList;

public class SkuProvider {
    public ArrayList<String> getSkus(){
        ArrayList<String> skus = new ArrayList<>();
        skus.add("net.drarera.android.iap.pay");
        return skus;
    }

}
