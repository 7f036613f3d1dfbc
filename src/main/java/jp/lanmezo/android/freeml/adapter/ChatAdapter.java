/*
 * Binds a list of chat comment beans to three recycled row layouts: messages from others on the
 * left, the user's own messages on the right, and centered info rows. getView reads each bean's
 * cellType and routes it to one of three builders. Each builder inflates or reuses a row, caches
 * its child views in a holder stored as the view tag, then fills in text, stamps, attached images,
 * dates and send state. Emoji inside HTML comments come from an ImageGetter that decodes asset
 * PNGs into a shared bitmap cache, which clearBitmap empties. Taps lead out of the list: read-more
 * opens mail details, an attachment is downloaded and handed to an image viewer, and a failed send
 * is reported to the registered ResendClickListener.
 */
package jp.lanmezo.android.freeml.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import jp.lanmezo.android.freeml.MailDetailActivity;
import jp.lanmezo.android.freeml.R;
import jp.lanmezo.android.freeml.api.DownloadImage;
import jp.lanmezo.android.freeml.bean.ChatCommentDataBean;
import jp.lanmezo.android.freeml.customview.LayoutedTextView;
import jp.lanmezo.android.freeml.fragment.ChatFragment;
import jp.lanmezo.android.freeml.util.AnalyticsUtil;
import jp.lanmezo.android.freeml.util.DateManager;
import jp.lanmezo.android.freeml.util.DebugLog;
import jp.lanmezo.android.freeml.util.ImageLoaderUtil;
import jp.lanmezo.android.freeml.util.Logger;
import jp.lanmezo.android.freeml.util.NetworkUtil;
import jp.lanmezo.android.freeml.util.ParamUtil;
import jp.lanmezo.android.freeml.util.Utils;

public class ChatAdapter extends ArrayAdapter<ChatCommentDataBean> {
    /**
     * Row kinds stored in each bean's cellType; getItemViewType folds these six codes into the
     * three recycler view types declared below.
     */
    public static final int                   CellTypeLeft         = 0;
    public static final int                   CellTypeRight        = 1;
    public static final int                   CellTypeRightError   = 2;
    public static final int                   CellTypeInfo         = 3;
    public static final int                   CellTypeStampLeft    = 4;
    public static final int                   CellTypeStampRight   = 5;

    /**
     * View types reported to the list for recycling. getItemViewType must return only values from
     * 0 up to CELL_TYPE_COUNT minus one, so a new layout needs both a new constant and a larger
     * count.
     */
    public static final int                   CELL_TYPE_COUNT      = 3;
    public static final int                   CELL_TYPE_LEFT       = 0;
    public static final int                   CELL_TYPE_RIGHT      = 1;
    public static final int                   CELL_TYPE_INFO       = 2;
    /**
     * Edge length for inline emoji. It is converted to pixels once in the constructor and used as
     * both width and height of every cached emoji bitmap.
     */
    public static final int                   EMOJI_SIZE_IN_DP     = 25;

    private ArrayList<ChatCommentDataBean>    arrayChatData;
    private LayoutInflater                    li;
    private ChatFragment mChatFragment;
    private Context                           context;
    private Resources                         res;
    private AssetManager                      mngr;
    /**
     * Decode options shared by every emoji load; RGB_565 stores two bytes per pixel and keeps no
     * alpha channel.
     */
    private BitmapFactory.Options             opt;
    /**
     * Emoji bitmaps keyed by asset name. Because the keys are weak, an entry can vanish once its
     * key string is no longer referenced elsewhere, and the next lookup then decodes the PNG
     * again.
     */
    private WeakHashMap<String, Bitmap>       emojiMap;
    private Html.ImageGetter                  emojiGetter;
    /**
     * Title treated as this account's default and hidden in text rows. For example, a local part
     * of abc gives Message for abc, which is matched ignoring case.
     */
    private String                            defautTitle;

    private int                               emojiSize;

    /**
     * Keeps a reference to the same list handed to ArrayAdapter, so getItemViewType and getView
     * index the very items the adapter counts.
     */
    public ChatAdapter(Context context, int viewResourceId, ArrayList<ChatCommentDataBean> chatArrayData) {
        super(context, viewResourceId, chatArrayData);
        arrayChatData = chatArrayData;
        this.context = context;
        li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mngr = context.getAssets();
        res = context.getResources();
        opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;

        emojiMap = new WeakHashMap<>();
        emojiSize = Utils.dpToPx(EMOJI_SIZE_IN_DP);

        // Html.fromHtml calls this for each img tag and passes the tag's src as source. An
        // IOException from opening the asset is printed and null is returned, so the exception
        // does not reach the list.
        emojiGetter = new Html.ImageGetter() {

            @Override
            public Drawable getDrawable(String source) {
                Drawable d = null;
                try {
                    d = getEmojiAssert(source);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return d;
            }
        };

        // Built once here, so a later change to the account's local part does not affect which
        // titles this adapter hides.
        defautTitle = "Message for " + ParamUtil.getParams().getLocalPart();
    }

    /**
     * Maps data codes to view types. Left and left-stamp rows share one layout, the three
     * right-side codes share another, and info rows plus any unknown code use the info layout.
     * getView uses the same grouping, which keeps each recycled convertView matched to the holder
     * class its builder casts the tag to.
     */
    @Override
    public int getItemViewType(int position) {
        switch (arrayChatData.get(position).cellType) {
        case ChatAdapter.CellTypeLeft:
        case ChatAdapter.CellTypeStampLeft:
            return ChatAdapter.CELL_TYPE_LEFT;
        case ChatAdapter.CellTypeRight:
        case ChatAdapter.CellTypeRightError:
        case ChatAdapter.CellTypeStampRight:
            return ChatAdapter.CELL_TYPE_RIGHT;
        case ChatAdapter.CellTypeInfo:

            return ChatAdapter.CELL_TYPE_INFO;
        default:
            return ChatAdapter.CELL_TYPE_INFO;
        }
    }

    @Override
    public int getViewTypeCount() {
        return ChatAdapter.CELL_TYPE_COUNT;
    }

    /**
     * Dispatches by cellType. The list hands over a convertView only from the pool for this
     * position's view type, so each builder receives either null or a row it inflated itself.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ChatCommentDataBean itemData = arrayChatData.get(position);
        View v = convertView;
        if (itemData.cellType == ChatAdapter.CellTypeLeft || itemData.cellType == ChatAdapter.CellTypeStampLeft) {
            v = getCellLeft(itemData, position, convertView, parent);
        } else if (itemData.cellType == ChatAdapter.CellTypeRight || itemData.cellType == ChatAdapter.CellTypeRightError || itemData.cellType == ChatAdapter.CellTypeStampRight) {
            v = getCellRight(itemData, position, convertView, parent);
        } else {
            v = getCellInfo(itemData, position, convertView, parent);
        }

        return v;
    }

    /**
     * Info rows show the comment as plain text. When the bean's isFirst flag is set, they also
     * show a date header built from createdAt.
     */
    private View getCellInfo(ChatCommentDataBean itemData, int pos, View convertView, ViewGroup parent) {
        InfoHolder holder;
        View view = convertView;
        // Inflates the layout and looks up children only for a new row; a reused row gets its
        // holder back from the tag.
        if (view == null) {
            view = li.inflate(R.layout.item_chat_info, parent, false);
            holder = new InfoHolder();
            holder.info = (TextView) view.findViewById(R.id.info);
            holder.firstDate = (TextView) view.findViewById(R.id.chat_date);
            view.setTag(holder);
        } else {
            holder = (InfoHolder) view.getTag();
        }
        holder.info.setText(itemData.comment);

        // Visibility is set in both branches because a recycled row may still show the header from
        // the item it displayed before.
        if (itemData.isFirst) {
            holder.firstDate.setVisibility(View.VISIBLE);
            holder.firstDate.setText(DateManager.GetUTCdateAsString(itemData.createdAt));
        } else {
            holder.firstDate.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Builds a row for another user's message or stamp. The content views get a visibility in each
     * branch, so a recycled row drops the state of its previous item. The shared tail then sets
     * read-more, date, time, avatar and click handlers.
     */
    private View getCellLeft(final ChatCommentDataBean itemData, final int position, View convertView, ViewGroup parent) {
        CellLeftHolder holder;
        View view = convertView;
        if (view == null) {
            view = li.inflate(R.layout.item_chat_txt_left, parent, false);
            holder = new CellLeftHolder();
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.time = (TextView) view.findViewById(R.id.time);
            holder.comment = (LayoutedTextView) view.findViewById(R.id.fukidashi_friend);
            holder.image = (ImageView) view.findViewById(R.id.stamp);
            holder.icon = (ImageView) view.findViewById(R.id.icon);
            holder.firstDate = (TextView) view.findViewById(R.id.chat_date);
            holder.btnReadMore = (Button) view.findViewById(R.id.btn_read_all);
            holder.chatFrame = (RelativeLayout) view.findViewById(R.id.chat_frame);
            holder.title = (TextView) view.findViewById(R.id.txt_mail_title);
            holder.imageAttach = (ImageView) view.findViewById(R.id.image_attach);
            holder.layoutImageAttach = (FrameLayout) view.findViewById(R.id.layout_image_attach);
            holder.pbLoading = (ProgressBar) view.findViewById(R.id.pb_loading);
            holder.chatContentLayout = (RelativeLayout) view.findViewById(R.id.layout_chatcontent);
            view.setTag(holder);
        } else {
            holder = (CellLeftHolder) view.getTag();
        }

        switch (itemData.cellType) {
        case ChatAdapter.CellTypeLeft:
            holder.comment.setVisibility(View.VISIBLE);
            holder.chatFrame.setBackgroundResource(R.drawable.img_1_3_balloon);
            holder.image.setVisibility(View.GONE);
            
            //Loading image
            if (itemData.attLink != null && itemData.attLink.length() > 0) {
                holder.layoutImageAttach.setVisibility(View.VISIBLE);
                if (itemData.attLink.startsWith("http://")) {
                    ImageLoaderUtil.loadImage(itemData.attLink, holder.imageAttach, holder.pbLoading);
                } else {
                    ImageLoaderUtil.loadImage(Uri.parse(itemData.attLink), holder.imageAttach, holder.pbLoading);
                }
            } else {
                holder.layoutImageAttach.setVisibility(View.GONE);
            }
            
            // HTML comments keep emoji as images, and each image counts as one character of the
            // rendered text. Rendered text longer than 100 characters keeps its first 99 and gets
            // an ellipsis appended, so 150 characters become 102.
            if (itemData.emojiComment != null) {
                CharSequence text = Html.fromHtml(itemData.emojiComment, emojiGetter, null);
                if (text.length() > 100) {
                    CharSequence cutMessage = text.subSequence(0, 100 - 1);
                    SpannableStringBuilder stringBuilder = new SpannableStringBuilder(cutMessage);
                    stringBuilder.append("...");
                    holder.comment.setText(stringBuilder);
                } else {
                    holder.comment.setText(text);
                }
            } else if (itemData.comment.equals(" ") || itemData.comment.length() == 0) {
                holder.comment.setVisibility(View.GONE);
            } else {
                holder.comment.setVisibility(View.VISIBLE);

                // Same cut as the HTML path: 101 characters or more become the first 99 plus three
                // dots, while a comment of exactly 100 stays whole.
                final String messageInfomation = (itemData.comment.length() > 100) ? itemData.comment.substring(0, 100 - 1) + "..." : itemData.comment;
                holder.comment.setText(messageInfomation);
            }
         
            //Mail title set
            if (itemData.mailTitle.equals(" ") || itemData.mailTitle.equalsIgnoreCase(defautTitle) || itemData.mailTitle.length() == 0) {
                holder.title.setVisibility(View.GONE);
            } else {
                holder.title.setVisibility(View.VISIBLE);
                holder.title.setText(itemData.mailTitle);
            }
            break;
        // Stamps replace the bubble with a transparent frame and a single image whose source
        // depends on stampType.
        case ChatAdapter.CellTypeStampLeft:
            holder.layoutImageAttach.setVisibility(View.GONE);
            holder.title.setVisibility(View.GONE);
            holder.comment.setVisibility(View.GONE);
            holder.image.setVisibility(View.VISIBLE);
            holder.chatFrame.setBackgroundResource(R.color.transparent);
            String link;
            // For asset stamps, comment is the file name under stamp/ in assets. sdcard uses the
            // stored path as a file URI, network fetches comment from the stamp endpoint, and any
            // other type fetches comment from the album picture endpoint.
            if (itemData.stampType.equalsIgnoreCase("assert")) {
                link = "assets://stamp/" + itemData.comment + ".png";
            } else if (itemData.stampType.equalsIgnoreCase("sdcard")) {
                link = "file://" + itemData.stampImagePath;
            } else if (itemData.stampType.equalsIgnoreCase("network")) {
                link = NetworkUtil.API_URL + "/get/stamp_picture/" + itemData.comment;
            } else {
                link = NetworkUtil.API_URL + "/get/album_picture/" + itemData.comment;
            }

            ImageLoaderUtil.loadImage(link, holder.image, null);

            break;
        }

        // The read-more rule uses the raw comment length rather than the rendered HTML text, and
        // it also fires when there is more than one attachment. It runs for stamp rows too, where
        // comment holds the stamp name. Only the no-button case passes 10 instead of 0 as the
        // third margin argument.
        if (itemData.comment.length() > 100) {
            holder.btnReadMore.setVisibility(View.VISIBLE);
            Utils.addMarginsInDp(holder.chatContentLayout, 10, 0, 0, 0);
        } else if (itemData.attCount > 1) {
            holder.btnReadMore.setVisibility(View.VISIBLE);
            Utils.addMarginsInDp(holder.chatContentLayout, 10, 0, 0, 0);
        } else {
            holder.btnReadMore.setVisibility(View.GONE);
            Utils.addMarginsInDp(holder.chatContentLayout, 10, 0, 10, 0);
        }

        holder.name.setText(itemData.userNickName);
        if (itemData.isFirst) {
            holder.firstDate.setVisibility(View.VISIBLE);
            holder.firstDate.setText(DateManager.GetUTCdateAsString(itemData.createdAt));
        } else {
            holder.firstDate.setVisibility(View.GONE);
        }
        holder.time.setText(DateManager.GetUTCtimeAsString(itemData.createdAt));

        // A null avatar path falls back to the bundled sample profile icon, which also replaces
        // the avatar a recycled row showed before.
        if (itemData.userImagePath != null) {
            ImageLoaderUtil.loadImage(itemData.userImagePath, holder.icon, null);
        } else {
            holder.icon.setImageResource(R.drawable.icon_profile_sample_00);
        }

        // Listeners are attached only while the view is visible. Each new listener captures this
        // row's bean and position and replaces the one bound for the previous item.
        if (holder.btnReadMore.getVisibility() == View.VISIBLE) {
            holder.btnReadMore.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    moveToMailDetails(itemData, position);
                }
            });
        }

        if (holder.layoutImageAttach.getVisibility() == View.VISIBLE) {
            holder.layoutImageAttach.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openImageApp(itemData, position);
                }
            });
        }

        return view;
    }

    /**
     * Builds a row for the user's own message: normal text, text whose send failed, or a stamp.
     * Besides the content shared with left rows, it shows send progress and a resend button driven
     * by the bean's state.
     */
    private View getCellRight(final ChatCommentDataBean itemData, final int pos, View convertView, ViewGroup parent) {
        CellRightHolder holder;
        View view = convertView;
        if (view == null) {
            view = li.inflate(R.layout.item_chat_txt_right, parent, false);
            holder = new CellRightHolder();
            holder.sendStatus = (TextView) view.findViewById(R.id.chat_send_status);
            holder.read = (TextView) view.findViewById(R.id.read);
            holder.time = (TextView) view.findViewById(R.id.time);
            holder.comment = (LayoutedTextView) view.findViewById(R.id.fukidashi_jibun);
            holder.image = (ImageView) view.findViewById(R.id.stamp);
            holder.resendBtn = (ImageView) view.findViewById(R.id.message_send_fail);
            holder.firstDate = (TextView) view.findViewById(R.id.chat_date);
            holder.btnReadMore = (Button) view.findViewById(R.id.btn_read_all);
            holder.chatFrame = (RelativeLayout) view.findViewById(R.id.chat_frame);
            holder.title = (TextView) view.findViewById(R.id.txt_mail_title);
            holder.imageAttach = (ImageView) view.findViewById(R.id.image_attach);
            holder.layoutImageAttach = (FrameLayout) view.findViewById(R.id.layout_image_attach);
            holder.pbLoading = (ProgressBar) view.findViewById(R.id.pb_loading);
            holder.chatContentLayout = (RelativeLayout) view.findViewById(R.id.layout_chatcontent);
            view.setTag(holder);
        } else {
            holder = (CellRightHolder) view.getTag();
        }

        switch (itemData.cellType) {
        case ChatAdapter.CellTypeRight:
            holder.chatFrame.setBackgroundResource(R.drawable.img_1_3_balloon_myself);
            holder.comment.setVisibility(View.VISIBLE);
            holder.image.setVisibility(View.GONE);
            
            //Attach iamge
            if (itemData.attLink != null && itemData.attLink.length() > 0) {
                holder.layoutImageAttach.setVisibility(View.VISIBLE);
                if (itemData.attLink.startsWith("http://")) {
                    ImageLoaderUtil.loadImage(itemData.attLink, holder.imageAttach, holder.pbLoading);
                } else {
                    ImageLoaderUtil.loadImage(Uri.parse(itemData.attLink), holder.imageAttach, holder.pbLoading);
                }
            } else {
                holder.layoutImageAttach.setVisibility(View.GONE);
            }
            
            //set message content
            if (itemData.emojiComment != null) {
                CharSequence text = Html.fromHtml(itemData.emojiComment, emojiGetter, null);
                if (text.length() > 100) {
                    CharSequence cutMessage = text.subSequence(0, 100 - 1);
                    SpannableStringBuilder stringBuilder = new SpannableStringBuilder(cutMessage);
                    stringBuilder.append("...");
                    holder.comment.setText(stringBuilder);
                } else {
                    holder.comment.setText(text);
                }
            } else if (itemData.comment.equals(" ") || itemData.comment.length() == 0) {
                holder.comment.setVisibility(View.GONE);
            } else {
                holder.comment.setVisibility(View.VISIBLE);

                final String messageInfomation = (itemData.comment.length() > 100) ? itemData.comment.substring(0, 100 - 1) + "..." : itemData.comment;
                holder.comment.setText(messageInfomation);
            }

            //Set mail title
            if (itemData.mailTitle.equals(" ") || itemData.mailTitle.equalsIgnoreCase(defautTitle) || itemData.mailTitle.length() == 0) {
                holder.title.setVisibility(View.GONE);
            } else {
                holder.title.setVisibility(View.VISIBLE);
                holder.title.setText(itemData.mailTitle);
            }
            break;
        // A failed send uses the same bubble as a sent message but always hides the attachment
        // preview.
        case ChatAdapter.CellTypeRightError:
            holder.chatFrame.setBackgroundResource(R.drawable.img_1_3_balloon_myself);
            holder.image.setVisibility(View.GONE);
            holder.comment.setVisibility(View.VISIBLE);
            holder.layoutImageAttach.setVisibility(View.GONE);
            //set message content
            if (itemData.emojiComment != null) {
                CharSequence text = Html.fromHtml(itemData.emojiComment, emojiGetter, null);
                if (text.length() > 100) {
                    CharSequence cutMessage = text.subSequence(0, 100 - 1);
                    SpannableStringBuilder stringBuilder = new SpannableStringBuilder(cutMessage);
                    stringBuilder.append("...");
                    holder.comment.setText(stringBuilder);
                } else {
                    holder.comment.setText(text);
                }
            } else if (itemData.comment.equals(" ") || itemData.comment.length() == 0) {
                holder.comment.setVisibility(View.GONE);
            } else {
                holder.comment.setVisibility(View.VISIBLE);

                final String messageInfomation = (itemData.comment.length() > 100) ? itemData.comment.substring(0, 100 - 1) + "..." : itemData.comment;
                holder.comment.setText(messageInfomation);
            }
            //Set mail title
            if (itemData.mailTitle.equals(" ") || itemData.mailTitle.equalsIgnoreCase(defautTitle) || itemData.mailTitle.length() == 0) {
                holder.title.setVisibility(View.GONE);
            } else {
                holder.title.setVisibility(View.VISIBLE);
                holder.title.setText(itemData.mailTitle);
            }
            break;
        case ChatAdapter.CellTypeStampRight:
            DebugLog.d("stampType: " + itemData.stampType + " comment: " + itemData.comment + " stampImagePath: " + itemData.stampImagePath);
            holder.chatFrame.setBackgroundResource(R.color.transparent);
            holder.title.setVisibility(View.GONE);
            holder.image.setVisibility(View.VISIBLE);
            holder.comment.setVisibility(View.GONE);
            holder.layoutImageAttach.setVisibility(View.GONE);
            String linkImage = "";
            // Asset stamps are named by comment, except when comment is longer than 20 characters;
            // then stampImagePath holds the asset name. For example, a 25-character comment loads
            // stamp/ plus stampImagePath plus .png.
            if (itemData.stampType.equalsIgnoreCase("assert")) {
                // Max 20 characters limit
                if (itemData.comment.length() > 20) {
                    linkImage = "assets://stamp/" + itemData.stampImagePath + ".png";
                } else {
                    linkImage = "assets://stamp/" + itemData.comment + ".png";
                }
            } else if (itemData.stampType.equalsIgnoreCase("sdcard")) {
                linkImage = "file://" + itemData.stampImagePath;
            } else if (itemData.stampType.equalsIgnoreCase("network")) {
                linkImage = NetworkUtil.API_URL + "/get/stamp_picture/" + itemData.comment;
            } else {
                linkImage = NetworkUtil.API_URL + "/get/album_picture/" + itemData.comment;
            }
            
            ImageLoaderUtil.loadImage(linkImage, holder.image, null);
            break;
        }

        if (itemData.isFirst) {
            holder.firstDate.setVisibility(View.VISIBLE);
            holder.firstDate.setText(DateManager.GetUTCdateAsString(itemData.createdAt));
        } else {
            holder.firstDate.setVisibility(View.GONE);
        }
        holder.time.setText(DateManager.GetUTCtimeAsString(itemData.createdAt));
        // 1: sending, 2: error, 3: sent
        switch (itemData.state) {
        case ChatCommentDataBean.ChatSendStateSending:
            holder.sendStatus.setVisibility(View.INVISIBLE);
            holder.resendBtn.setVisibility(View.GONE);
            
            holder.read.setVisibility(View.VISIBLE);
            holder.read.setText("Sending...");
            break;
        case ChatCommentDataBean.ChatSendStateError:
            holder.sendStatus.setVisibility(View.INVISIBLE);
            holder.resendBtn.setVisibility(View.VISIBLE);
            // The listener reports the position captured at bind time; nothing happens if no
            // ResendClickListener has been set.
            holder.resendBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (resendClickListener != null) {
                        resendClickListener.onResendClicked(pos);
                    }
                }
            });
            
            holder.read.setVisibility(View.VISIBLE);
            holder.read.setText("Error...");
            break;
        case ChatCommentDataBean.ChatSendStateEOF:
            holder.sendStatus.setVisibility(View.INVISIBLE);
            holder.resendBtn.setVisibility(View.GONE);
            holder.read.setVisibility(View.GONE);

            break;
        default:
            break;
        }

        //Set status button read more
        if (itemData.comment.length() > 100) {
            holder.btnReadMore.setVisibility(View.VISIBLE);
            Utils.addMarginsInDp(holder.chatContentLayout, 10, 0, 0, 0);
        } else if (itemData.attCount > 1) {
            holder.btnReadMore.setVisibility(View.VISIBLE);
            Utils.addMarginsInDp(holder.chatContentLayout, 10, 0, 0, 0);
        } else {
            holder.btnReadMore.setVisibility(View.GONE);
            Utils.addMarginsInDp(holder.chatContentLayout, 10, 0, 10, 0);
        }

        if (holder.btnReadMore.getVisibility() == View.VISIBLE) {
            holder.btnReadMore.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    moveToMailDetails(itemData, pos);
                }
            });
        }

        if (holder.layoutImageAttach.getVisibility() == View.VISIBLE) {
            holder.layoutImageAttach.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openImageApp(itemData, pos);
                }
            });
        }

        return view;
    }

    /**
     * Returns a drawable for the asset emoji/<source>.png, decoding it and scaling it to an
     * emojiSize square only on a cache miss. Each call wraps the cached bitmap in a new
     * BitmapDrawable bounded by its intrinsic size, so callers share the pixels but not the
     * drawable state.
     */
    private Drawable getEmojiAssert(String source) throws IOException {

        Bitmap bitmap = null;
        if (emojiMap.containsKey(source)) {
            bitmap = emojiMap.get(source);
        } else {
            InputStream ims = mngr.open("emoji/" + source + ".png");
            bitmap = BitmapFactory.decodeStream(ims, null, opt);
            // The stream is closed before scaling. An exception from opening or decoding skips the
            // cache put, so the next request for that name tries again.
            ims.close();
            bitmap = Bitmap.createScaledBitmap(bitmap, emojiSize, emojiSize, true);
            emojiMap.put(source, bitmap);
        }

        Drawable d = new BitmapDrawable(res, bitmap);
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        return d;
    }

    /**
     * Recycles every cached emoji bitmap and removes its entry through the iterator, which allows
     * removal during traversal. Drawables already handed to text views wrap these same bitmaps, so
     * this belongs at a point where those rows will no longer draw.
     */
    public void clearBitmap() {
        Iterator<Map.Entry<String, Bitmap>> entry = emojiMap.entrySet().iterator();
        while (entry.hasNext()) {
            Map.Entry<String, Bitmap> thisEntry = entry.next();
            thisEntry.getValue().recycle();
            entry.remove();
        }
    }

    /**
     * Optional receiver of resend taps. It is checked for null when the tap happens, so it can be
     * set or replaced after rows are bound.
     */
    private ResendClickListener resendClickListener;

    public void setResendClickListener(ResendClickListener listener) {
        resendClickListener = listener;
    }

    public interface ResendClickListener {
        public void onResendClicked(int pos);
    }

    /**
     * View lookups cached once per right-side row, so rebinding skips findViewById; the fields
     * match the children of item_chat_txt_right.
     */
    static class CellRightHolder {
        TextView            sendStatus, time, read, firstDate;
        RelativeLayout      chatFrame, chatContentLayout;
        LayoutedTextView    comment;
        ImageView           image, resendBtn, imageAttach;
        Button              btnReadMore;
        TextView            title;
        FrameLayout         layoutImageAttach;
        ProgressBar         pbLoading;
    }

    /**
     * View lookups cached once per left-side row; unlike the right holder it has name and icon but
     * no send status, read text or resend button.
     */
    static class CellLeftHolder {
        TextView            name, time, firstDate;
        LayoutedTextView    comment;
        RelativeLayout      chatFrame, chatContentLayout;
        ImageView           image, icon, imageAttach;
        Button              btnReadMore;
        TextView            title;
        FrameLayout         layoutImageAttach;
        ProgressBar         pbLoading;
    }

    static class InfoHolder {
        TextView info, firstDate;
    }

    /**
     * Downloads the attachment at attLink and opens it in an external viewer. The progress dialog
     * starts before the download and is stopped after the try block, so success, failure and a
     * caught exception all end it. The result callback is registered before execute is called.
     */
    private void openImageApp(ChatCommentDataBean itemData, int position) {
        AnalyticsUtil.setupEvent(tracker, "ChatView", "list", "/click_attach_image");
        
        if (mChatFragment != null) {
            mChatFragment.startProgressDialog();
        }

        DownloadImage download = new DownloadImage(itemData.attLink);

        DownloadImage.DownloadImageOnResult result = new DownloadImage.DownloadImageOnResult() {
            @Override
            public void onDownloadImageResult(boolean succes, File file) {
                try {
                    if (succes && file != null) {

                        // FileProvider turns the downloaded file into a content URI under this
                        // authority, which has to match a provider declared in the manifest. The
                        // read grant on the intent lets the receiving app open that URI.
                        Uri uri = FileProvider.getUriForFile(context, "jp.lanmezo.android.freeml.provider", file);
                        Logger.d("dd", "url" + uri);

                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setDataAndType(uri, "image/*");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        context.startActivity(intent);
                    } else {
                        DebugLog.e("Download image fail!!!");
                    }
                } catch (Exception e) {
                    Logger.e(e);
                }
                if (mChatFragment != null) {
                    mChatFragment.stopProgressDialog();
                }

            }
        };
        download.setDownloadImageOnResult(result);
        download.execute();
    }

    /**
     * Optional host fragment used only to show and hide the progress dialog around attachment
     * downloads; a null fragment skips the dialog.
     */
    public void setChatFragment(ChatFragment fragment) {
        mChatFragment = fragment;
    }
    
    public void setTracker(Tracker tracker) {
        this.tracker = tracker;
    }
    
    private Tracker tracker;

    /**
     * Opens the mail detail screen for the row's mail. The analytics event is sent before the
     * mailSeq check, so taps on rows without a sequence are counted but open nothing.
     */
    private void moveToMailDetails(ChatCommentDataBean itemData, int position) {

        // move to folder mail details
        AnalyticsUtil.setupEvent(tracker, "ChatView", "list", "/click_read_more");
        
        if (itemData.mailSeq == null || itemData.mailSeq.length() == 0) {
            return;
        }

        String localPart = ParamUtil.getParams().getLocalPart();
        Intent intentMailDetails = new Intent(context, MailDetailActivity.class);
        intentMailDetails.putExtra("seqNum", itemData.mailSeq);
        intentMailDetails.putExtra("localPart", localPart);
        intentMailDetails.putExtra("photo_upload_enable", true);
        // Passes the mailSeq of the last item in the list. Concatenating it with an empty string
        // turns a null sequence into the text null.
        int count = arrayChatData.size();
        intentMailDetails.putExtra("position", "Topposition");
        intentMailDetails.putExtra("totalSeqForLowposition", arrayChatData.get(count - 1).mailSeq + "");
        context.startActivity(intentMailDetails);
    }
}
