/*
 * Sets each given position bean's expand value, in place, from the function config entry for that
 * bean's platform; an empty argument list does nothing.
 */
package app.ads;

import com.torrotra.sdk.ling.ic.bh.api.FunctionConfig;
import com.torrotra.sdk.ling.ic.bh.api.bean.PosInfoBean;

public abstract class PosExpandHelper {
    public static void fillExpand(PosInfoBean... posInfos) {
        for (PosInfoBean item : posInfos) {
            item.setExpand(FunctionConfig.instance().getExpand(item.getPosPlatform()));
        }
    }
}
