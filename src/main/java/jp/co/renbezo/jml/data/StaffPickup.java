/*
 * A pick-up item with an optional BannerManager: the no-argument constructor leaves detail null,
 * while the TopInfoFragment constructor builds one from that fragment.
 */
package jp.co.renbezo.jml.data;

import jp.co.renbezo.jml.fragment.TopInfoFragment;
import jp.co.renbezo.jml.loader.BannerManager;

public class StaffPickup extends PickUpItem{

    /** バナー情報 */
    private final BannerManager detail;


    public StaffPickup() {
        super();
        detail = null;
    }
    public StaffPickup(TopInfoFragment item) {
        super();
        detail = new BannerManager(item);
    }

    public BannerManager getDetail() {
        return detail;
    }
}
