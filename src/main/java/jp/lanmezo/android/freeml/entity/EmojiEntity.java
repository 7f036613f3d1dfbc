/*
 * ActiveAndroid row for a stamp image and its text, built either empty or from a StampDataBean.
 */
package jp.lanmezo.android.freeml.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

import jp.lanmezo.android.freeml.bean.StampDataBean;

@Table(name = "EmojiEntity")
public class EmojiEntity extends Model {

    @Column(name = "Id")
    public int id;

    @Column(name = "path")
    public String path;

    @Column(name = "save_type")
    public String save_type;

    @Column(name = "picture")
    public String picture;

    @Column(name = "text")
    public String text;

    @Column(name = "created_at")
    public Date created_at;

    @Column(name = "updated_at")
    public Date updated_at;

    public EmojiEntity() {
        super();
    }

    /**
     * Takes picture and text from the bean and sets both created_at and updated_at to the bean's
     * updatedAt; id, path and save_type keep their default values.
     */
    public EmojiEntity(StampDataBean dataBean) {
        super();

        picture = dataBean.imageKey;
        text = dataBean.text;
        created_at = dataBean.updatedAt;
        updated_at = dataBean.updatedAt;
    }
}
