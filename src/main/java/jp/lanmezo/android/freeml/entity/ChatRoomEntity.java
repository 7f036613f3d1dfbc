/*
 * ActiveAndroid table holding one room_id number per row, alongside Model's own row id.
 */
package jp.lanmezo.android.freeml.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "ChatRoomEntity")
public class ChatRoomEntity extends Model {

    @Column(name = "room_id")
    public long room_id;
}
