/*
 * Plain holder for a stamp group's ID, icon and image keys, title, message, update time and count.
 */
package jp.lanmezo.android.freeml.bean;

import java.util.Date;

public class StampGroupDataBean {

    public String stampGroupID;
    public String icon_imageKey;
    public String title;
    public String message;
    public String imageKey;
    public Date updatedAt;
    public int count;

}
