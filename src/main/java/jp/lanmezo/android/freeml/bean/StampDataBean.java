/*
 * Plain holder for one stamp's group ID, stamp ID, image key, text and update time.
 */
package jp.lanmezo.android.freeml.bean;

import java.util.Date;

public class StampDataBean {

    public String stampGroupID;
    public String stampID;
    public String imageKey;
    public String text;
    public Date updatedAt;

}
