/*
 * ActiveAndroid row describing one stamp group: its stamp_group_id, which StampEntity rows repeat
 * in order to join to it, the group image and icon (each as a path plus a picture key), a
 * save_type string, and creation and update times.
 */
package jp.lanmezo.android.freeml.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

@Table(name = "StampGroupEntity")
public class StampGroupEntity extends Model {

    @Column(name = "stamp_group_id")
    public String stamp_group_id;

    @Column(name = "path")
    public String path;

    @Column(name = "picture_key")
    public String picture_key;

    @Column(name = "icon_path")
    public String icon_path;

    @Column(name = "icon_picture_key")
    public String icon_picture_key;

    @Column(name = "save_type")
    public String save_type;

    @Column(name = "created_at")
    public Date created_at;

    @Column(name = "updated_at")
    public Date updated_at;
}
