/*
 * Groups the albums of one mailing list with the default album's id and title and a share rule
 * code.
 */
package jp.lanmezo.android.freeml.vo;

import java.util.ArrayList;

/**
 * The album list of a mailing list with its default album and share rule.
 */
public class SharePhotoAlbumListWithDefault {

    /**
     * The list object is stored and returned as given, not copied, so adding to it changes what
     * this holder returns.
     */
    private ArrayList<SharePhotoAlbum> albumList;
    /**
     * Kept apart from albumList; this class does not check that the list holds an album with this
     * id.
     */
    private String defaultMlcAlbumId;
    private String defaultTitle;
    private String shareRuleCode;

    public ArrayList<SharePhotoAlbum> getAlbumList() {
        return albumList;
    }

    public void setAlbumList(ArrayList<SharePhotoAlbum> albumList) {
        this.albumList = albumList;
    }

    public String getDefaultMlcAlbumId() {
        return defaultMlcAlbumId;
    }

    public void setDefaultMlcAlbumId(String defaultMlcAlbumId) {
        this.defaultMlcAlbumId = defaultMlcAlbumId;
    }

    public String getDefaultTitle() {
        return defaultTitle;
    }

    public void setDefaultTitle(String defaultTitle) {
        this.defaultTitle = defaultTitle;
    }

    public String getShareRuleCode() {
        return shareRuleCode;
    }

    public void setShareRuleCode(String shareRuleCode) {
        this.shareRuleCode = shareRuleCode;
    }
}
