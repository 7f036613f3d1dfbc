package jp.lanmezo.android.freeml.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

/**
 * One emoticon (text face) of the emoji/stamp picker. text is what gets inserted into the message.
 */
@Table(name = "EmoticonEntity")
public class EmoticonEntity extends Model {

    @Column(name = "text")
    public String text;

    @Column(name = "updated_at")
    public Date updated_at;
}
