/*
 * ActiveAndroid row that ties an image path and picture key to a stamp group by its stamp_group_id
 * string.
 */
package jp.lanmezo.android.freeml.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "StampEntity")
public class StampEntity extends Model {

    @Column(name = "path")
    public String path;

    @Column(name = "picture_key")
    public String picture_key;

    @Column(name = "stamp_group_id")
    public String stamp_group_id;
}
