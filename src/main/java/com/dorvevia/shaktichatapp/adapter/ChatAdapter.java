/*
 * Binds a list of chat message records to RecyclerView rows, where each row's layout holds both an
 * incoming and an outgoing bubble and only the one matching the message direction is shown. The
 * constructor loads topic names and prepares a wake lock, a download manager and a helper.
 * onBindViewHolder hides every sub-view first, then reveals text, file, image-preview, reply,
 * status and date parts according to the record's fields. Taps on a file bubble open the local
 * file, start downloadFile or launch an image viewer, and long presses open a delete/forward
 * dialog. downloadFile writes downloading and downloadprogress onto the record at a list position,
 * and the next bind of that position reads them to draw the progress bar.
 */
package com.dorvevia.shaktichatapp.adapter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import appconfig.API;
import appconfig.APP;

import com.bumptech.glide.Glide;
import com.dorvevia.shaktichatapp.AppSession;
import com.dorvevia.shaktichatapp.ChatActivity;
import com.dorvevia.shaktichatapp.DataBase.DBHelper;
import com.dorvevia.shaktichatapp.DataBase.DBTableChats;
import com.dorvevia.shaktichatapp.DataBase.DBTableFiles;
import com.dorvevia.shaktichatapp.DataBase.DBTableTopics;
import com.dorvevia.shaktichatapp.FriendListForwordActivity;
import com.dorvevia.shaktichatapp.ImageViewer;
import com.dorvevia.shaktichatapp.MyPlayerActivity;
import com.dorvevia.shaktichatapp.R;
import com.dorvevia.shaktichatapp.helper.TLHTTPCallback;
import com.dorvevia.shaktichatapp.helper.TLHTTPRequest;
import com.dorvevia.shaktichatapp.helper.TLHelper;
import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListenerV1;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows are driven entirely by the shared itemiList; positions passed to downloadFile,
 * deleteMessage and the dialog index straight into it, so removing or inserting items shifts what
 * those positions refer to.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.CustomViewHolder> {
    /**
     * Used for inflating, database access, starting activities and Glide. When it is a
     * ChatActivity, seen updates, reply mode and scrolling are forwarded to it; with any other
     * context those calls are skipped.
     */
    Context mContext1;
    /**
     * Shared, mutable backing list: bind reads it, downloadFile mutates download fields on its
     * elements, and deleteMessage removes from it.
     */
    ArrayList<DBTableChats> itemiList;
    /**
     * True only while the body of onBindViewHolder for a valid position runs; it is reset to false
     * at the end of that branch.
     */
    public boolean onBind = false;
    /**
     * Maps topic id to topic text, filled once in the constructor from the topics table.
     */
    HashMap<Integer, String> topics = new HashMap<>();
    private Activity act;
    DBHelper db;
    ArrayList<DBTableTopics> topicsList;
    /**
     * Target pixel width for image previews: screen width minus 60dp, computed once in the
     * constructor.
     */
    int width = 0;
    DisplayMetrics display;
    TLHelper hlp;
    /**
     * Partial wake lock acquired when a download is queued and released when that download
     * completes or fails.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * One manager instance queues every download started from this adapter.
     */
    private ThinDownloadManager downloadManager;

    /**
     * Sets up per-adapter resources once; the topic map reflects the topics table as it was at
     * construction, so later changes to that table need a new adapter.
     */
    public ChatAdapter(Context context, Activity actv, ArrayList<DBTableChats> itemsList) {
        this.mContext1 = context;
        this.itemiList = itemsList;
        this.act = actv;
        display = mContext1.getApplicationContext().getResources().getDisplayMetrics();
        // Example: a 1080px-wide screen with density 3.0 gives dpToPx(60) = 180, so width = 900px.
        width = display.widthPixels - dpToPx(60);
        PowerManager powerManager = (PowerManager) mContext1.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "ChatAdapter");
        downloadManager = new ThinDownloadManager();
        hlp = new TLHelper(mContext1);
        db = new DBHelper(mContext1);
        // Each topic row is copied into the map keyed by its id; a duplicate id keeps the last
        // topic text read.
        topicsList = db.selectTopics("SELECT * FROM topics");
        for (int i = 0; i < topicsList.size(); i++) {
            topics.put(topicsList.get(i).id, topicsList.get(i).topic);
        }
    }

    @Override
    public ChatAdapter.CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_chat, parent, false);
        ChatAdapter.CustomViewHolder viewHolder = new ChatAdapter.CustomViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(CustomViewHolder customViewHolder, final int position) {
        final View v = customViewHolder.v;

        // A position past the end of the list hides the whole row instead of reading a missing
        // element.
        if (itemiList.size() <= position) {
            v.findViewById(R.id.outerLayout).setVisibility(View.GONE);
        } else {
            onBind = true;
            final DBTableChats tic = itemiList.get(position);
            ImageView imgPreview;
            String viewPath = "";
            String fileextention = "";

            // Binding an incoming message with status P or D is treated as the user having seen
            // it: the status becomes S in memory and ChatActivity is told, so the status icon set
            // further down shows the seen state on this same bind.
            if (tic.direction.equalsIgnoreCase("in")) {
                if (tic.status.equalsIgnoreCase("P") || tic.status.equalsIgnoreCase("D")) {
                    tic.status = "S";
                    if (mContext1 instanceof ChatActivity) {
                        ((ChatActivity) mContext1).updateSeenFromAdapter("" + tic.pk_chat_id, tic.xmpp_user, tic.msg_from, tic.delivery_type, tic.group_id);
                    }
                }
            }

            // Defaults to the outgoing bubble as the tap target; the incoming branch below swaps
            // it for bubbleIn.
            View downlaodBtn = v.findViewById(R.id.bubbleOut);
            ProgressBar pb;
            View pbcon;

            // Every optional part is reset to GONE because recycled holders still carry the
            // visibility of the previous record they showed.
            v.findViewById(R.id.msgDate).setVisibility(View.GONE);
            v.findViewById(R.id.msgIn).setVisibility(View.GONE);
            v.findViewById(R.id.msgOut).setVisibility(View.GONE);
            v.findViewById(R.id.txtMsgOut).setVisibility(View.GONE);
            v.findViewById(R.id.txtMsgIn).setVisibility(View.GONE);
            v.findViewById(R.id.fileContainerIn).setVisibility(View.GONE);
            v.findViewById(R.id.fileContainerOut).setVisibility(View.GONE);
            v.findViewById(R.id.txtMsgInAuthor).setVisibility(View.GONE);
            v.findViewById(R.id.imagePreviewIn).setVisibility(View.GONE);
            v.findViewById(R.id.imagePreviewOut).setVisibility(View.GONE);
            v.findViewById(R.id.txtTopicIn).setVisibility(View.GONE);
            v.findViewById(R.id.txtTopicOut).setVisibility(View.GONE);
            v.findViewById(R.id.btnDownload).setVisibility(View.GONE);
            v.findViewById(R.id.replyConOut).setVisibility(View.GONE);
            v.findViewById(R.id.replyConIn).setVisibility(View.GONE);
            // The outgoing progress container and bar are the defaults; the incoming branch
            // replaces them so the download progress below lands in the bubble actually shown.
            pbcon = v.findViewById(R.id.PBCONOut);
            pb = (ProgressBar) v.findViewById(R.id.progressBarOut);

            ImageView imgThumb = (ImageView) v.findViewById(R.id.imageThumbIn);

            imgPreview = (ImageView) v.findViewById(R.id.imagePreviewIn);
            View filecontainer = (View) v.findViewById(R.id.fileContainerIn);

            // A positive reply_id means this message quotes another; the quoted message is looked
            // up by pk_chat_id and drawn inside the reply container for this row's direction. If
            // no row matches, both containers stay hidden.
            if (tic.reply_id > 0) {
                ArrayList<DBTableChats> chat = db.selectChats("SELECT * FROM chat WHERE pk_chat_id=" + tic.reply_id);
                if (chat.size() > 0) {
                    if (tic.direction.equalsIgnoreCase("out")) {
                        v.findViewById(R.id.replyConOut).setVisibility(View.VISIBLE);
                        renderReplyContent((ViewGroup) v.findViewById(R.id.replyConOut), chat.get(0));
                    } else {
                        v.findViewById(R.id.replyConIn).setVisibility(View.VISIBLE);
                        renderReplyContent((ViewGroup) v.findViewById(R.id.replyConIn), chat.get(0));
                    }
                }
            }


            if (tic.direction.equalsIgnoreCase("in")) {
                if (tic.topic.isEmpty() == false) {
                    ((TextView) v.findViewById(R.id.txtTopicIn)).setText("Topic: " + tic.topic);
                    v.findViewById(R.id.txtTopicIn).setVisibility(View.VISIBLE);
                }
                imgPreview = (ImageView) v.findViewById(R.id.imagePreviewIn);
                pbcon = v.findViewById(R.id.PBCONIn);
                pb = (ProgressBar) v.findViewById(R.id.progressBarIn);
                downlaodBtn = v.findViewById(R.id.bubbleIn);
                v.findViewById(R.id.msgIn).setVisibility(View.VISIBLE);
                // Any non-empty msg is shown as text, which lets file messages carry a caption;
                // the T check below also shows the text view for text messages whose msg is empty.
                if (tic.msg.isEmpty() == false) {
                    v.findViewById(R.id.txtMsgIn).setVisibility(View.VISIBLE);
                    String fromServerUnicodeDecoded = StringEscapeUtils.unescapeJava(tic.msg);
                    ((TextView) v.findViewById(R.id.txtMsgIn)).setText(fromServerUnicodeDecoded);
                }
                if (tic.msg_type.equalsIgnoreCase("T")) {
                    v.findViewById(R.id.txtMsgIn).setVisibility(View.VISIBLE);
                    String fromServerUnicodeDecoded = StringEscapeUtils.unescapeJava(tic.msg);
                    ((TextView) v.findViewById(R.id.txtMsgIn)).setText(fromServerUnicodeDecoded);
                } else {
                    // Any msg_type other than T is handled as a file: the extension is taken from
                    // file_name and the file container shows that name until a type label replaces
                    // it below.
                    fileextention = getExtention(tic.file_name);
                    imgThumb = (ImageView) v.findViewById(R.id.imageThumbIn);
                    v.findViewById(R.id.fileContainerIn).setVisibility(View.VISIBLE);
                    ((TextView) v.findViewById(R.id.txtFileIn)).setText(tic.file_name);

                    // Files are expected at external storage / APP.FOLDER_NAME / file_name; this
                    // same path is used by the download button, by the tap handler and as the
                    // download destination.
                    String destination = Environment.getExternalStorageDirectory() + File.separator + APP.FOLDER_NAME + File.separator + tic.file_name;
                    File f = new File(destination);
                    // Only when that local file is missing is the download button shown. Image
                    // extensions are fetched with "/large" appended to the server URL, other files
                    // from the plain URL.
                    if (!f.exists()) {
                        v.findViewById(R.id.btnDownload).setVisibility(View.VISIBLE);
                        v.findViewById(R.id.btnDownload).setClickable(true);
                        final String finalFileextention1 = fileextention;
                        v.findViewById(R.id.btnDownload).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String fileurl = API.URL_DOWNLOAD_FILE + tic.file_path;
                                if (finalFileextention1.equalsIgnoreCase("JPEG") || finalFileextention1.equalsIgnoreCase("JPG") || finalFileextention1.equalsIgnoreCase("PNG") || finalFileextention1.equalsIgnoreCase("GIF")) {
                                    downloadFile(destination, fileurl + "/large", position, tic.id);
                                } else {
                                    downloadFile(destination, fileurl, position, tic.id);
                                }
                            }
                        });
                    }
                }
                // Group messages (delivery_type G) show the sender's name above an incoming
                // bubble.
                if (tic.delivery_type.equalsIgnoreCase("G")) {
                    ((TextView) v.findViewById(R.id.txtMsgInAuthor)).setText(tic.name);
                    ((TextView) v.findViewById(R.id.txtMsgInAuthor)).setVisibility(View.VISIBLE);
                }
            }

            // The bubble is kept unclickable until its listeners are attached near the end of this
            // bind.
            downlaodBtn.setClickable(false);
            // downloading and downloadprogress are set by downloadFile and its progress callback;
            // rebinding after notifyItemChanged is what moves the bar.
            if (tic.downloading) {
                pbcon.setVisibility(View.VISIBLE);
                pb.setProgress(tic.downloadprogress);
            } else {
                pbcon.setVisibility(View.GONE);
            }

            // Outgoing messages use the Out preview, file container and text views; unlike the
            // incoming branch, no download button is offered here.
            if (tic.direction.equalsIgnoreCase("out")) {
                if (tic.topic.isEmpty() == false) {
                    ((TextView) v.findViewById(R.id.txtTopicOut)).setText("Topic: " + tic.topic);
                    v.findViewById(R.id.txtTopicOut).setVisibility(View.VISIBLE);
                }
                imgPreview = (ImageView) v.findViewById(R.id.imagePreviewOut);
                filecontainer = (View) v.findViewById(R.id.fileContainerOut);
                v.findViewById(R.id.msgOut).setVisibility(View.VISIBLE);
                ((TextView) v.findViewById(R.id.txtNameOut)).setText(tic.name);
                if (tic.msg.isEmpty() == false) {
                    v.findViewById(R.id.txtMsgOut).setVisibility(View.VISIBLE);
                    String fromServerUnicodeDecoded = StringEscapeUtils.unescapeJava(tic.msg);
                    ((TextView) v.findViewById(R.id.txtMsgOut)).setText(fromServerUnicodeDecoded);
                }
                if (tic.msg_type.equalsIgnoreCase("T")) {
                    v.findViewById(R.id.txtMsgOut).setVisibility(View.VISIBLE);
                    String fromServerUnicodeDecoded = StringEscapeUtils.unescapeJava(tic.msg);
                    ((TextView) v.findViewById(R.id.txtMsgOut)).setText(fromServerUnicodeDecoded);
                } else {
                    fileextention = getExtention(tic.file_name);
                    imgThumb = (ImageView) v.findViewById(R.id.imageThumbOut);
                    v.findViewById(R.id.fileContainerOut).setVisibility(View.VISIBLE);
                    ((TextView) v.findViewById(R.id.txtFileOut)).setText(tic.file_name);
                }
            }

            // Status codes map to icons: U clock, P single tick, D double tick, S blue double
            // tick; any other code leaves whatever icon the recycled view already had.
            ImageView imgStatus = (ImageView) v.findViewById(R.id.imgStatus);
            if (tic.status.equalsIgnoreCase("U")) {
                imgStatus.setImageResource(R.drawable.ic_clock_18);
            }
            if (tic.status.equalsIgnoreCase("P")) {
                imgStatus.setImageResource(R.drawable.ic_tick_18);
            }
            if (tic.status.equalsIgnoreCase("D")) {
                imgStatus.setImageResource(R.drawable.ic_tick_double_18);
            }
            if (tic.status.equalsIgnoreCase("S")) {
                imgStatus.setImageResource(R.drawable.ic_tick_double_blue_18);
            }

            // msg_timestamp holds seconds since the epoch as text, so it is parsed and multiplied
            // by 1000 to get milliseconds; for example "90" becomes 90000 ms.
            Date date = new java.util.Date(Long.parseLong(tic.msg_timestamp) * 1000L);
            // "h:mm a" produces a 12-hour time such as "3:05 PM"; the same text is written to both
            // the in and out time views since only one bubble is visible.
            SimpleDateFormat df = new java.text.SimpleDateFormat("h:mm a");
            ((TextView) v.findViewById(R.id.txtTimeOut)).setText(df.format(date));
            ((TextView) v.findViewById(R.id.txtTimeIn)).setText(df.format(date));

            // When dateview is set, a date header is shown. Dates are compared as "MMM d, yyyy"
            // strings: equal to today's string gives "Today", equal to the string for the calendar
            // moved back one day gives "Yesterday", and anything else shows the formatted date.
            if (tic.dateview) {
                v.findViewById(R.id.msgDate).setVisibility(View.VISIBLE);
                SimpleDateFormat df2 = new SimpleDateFormat("MMM d, yyyy");
                String msg_date = df2.format(date).toString();
                Date date_today = new Date();
                String today = df2.format(date_today).toString();
                Date date_yesterday = new Date();
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DATE, -1);
                String ydate = "" + df2.format(cal.getTime()).toString();
                if (msg_date.equalsIgnoreCase(today)) {
                    ((TextView) v.findViewById(R.id.txtDate)).setText("Today");
                } else if (msg_date.equalsIgnoreCase(ydate)) {
                    ((TextView) v.findViewById(R.id.txtDate)).setText("Yesterday");
                } else {
                    ((TextView) v.findViewById(R.id.txtDate)).setText(msg_date);
                }
            }

            // bubblearrow false selects the _ext bubble backgrounds for the row's direction, true
            // selects the plain bubble backgrounds.
            if (!tic.bubblearrow) {
                if (tic.direction.equalsIgnoreCase("in")) {
                    v.findViewById(R.id.bubbleIn).setBackgroundResource(R.drawable.bubble_in_ext);
                } else {
                    v.findViewById(R.id.bubbleOut).setBackgroundResource(R.drawable.bubble_out_ext);
                }
            } else {
                if (tic.direction.equalsIgnoreCase("in")) {
                    v.findViewById(R.id.bubbleIn).setBackgroundResource(R.drawable.bubble_in);
                } else {
                    v.findViewById(R.id.bubbleOut).setBackgroundResource(R.drawable.bubble_out);
                }
            }

            // The chosen preview starts hidden; only the image branches below reveal it.
            imgPreview.setVisibility(View.GONE);

            // Image extensions need extra in "width_height" form to size the preview. Example:
            // extra "800_600" gives heightfactor 600/800 = 0.75, and with width 900 the preview
            // becomes 900x675. Without an underscore part nothing further is done here, and an
            // empty extra keeps the preview hidden.
            if (!fileextention.isEmpty()) {
                if (fileextention.equalsIgnoreCase("JPEG") || fileextention.equalsIgnoreCase("JPG") || fileextention.equalsIgnoreCase("PNG") || fileextention.equalsIgnoreCase("GIF")) {
                    imgThumb.setImageResource(R.drawable.ic_thumb_file);

                    if (!tic.extra.isEmpty()) {
                        String[] parts = tic.extra.split("_");
                        if (parts.length > 1) {
                            float heightfactor = (Float.parseFloat(parts[1])) / (Float.parseFloat(parts[0]));
                            float newheight = width * (heightfactor);
                            imgPreview.getLayoutParams().height = (int) newheight;
                            imgPreview.getLayoutParams().width = width;
                            imgPreview.requestLayout();

                            // If the file sits in the app folder, viewPath becomes that local
                            // path, the preview is loaded from the server URL, and the generic
                            // file container is hidden in favour of the picture.
                            String destination = Environment.getExternalStorageDirectory() + File.separator + APP.FOLDER_NAME + File.separator + tic.file_name;
                            File f = new File(destination);
                            if (f.exists()) {
                                viewPath = destination;
                                Glide.with(mContext1).load(API.URL_DOWNLOAD_FILE + tic.file_path).dontAnimate().into(imgPreview);
                                imgPreview.setVisibility(View.VISIBLE);
                                filecontainer.setVisibility(View.GONE);
                            } else {
                                // Otherwise the files table is searched by chat_id; when a row
                                // exists its filepath_local is used as viewPath if that file
                                // exists, and failing that the server URL is used when file_path
                                // is non-empty.
                                DBHelper db = new DBHelper(mContext1);
                                ArrayList<DBTableFiles> files = db.getFiles("SELECT * FROM files WHERE chat_id='" + tic.id + "'");
                                for (int x = 0; x < files.size(); x++) {
                                    DBTableFiles files1 = files.get(x);
                                }
                                if (files.size() > 0) {

                                    String filepath = files.get(0).filepath_local;
                                    File fl = new File(filepath);
                                    if (fl.exists()) {
                                        viewPath = filepath;
                                        Glide.with(mContext1).load(API.URL_DOWNLOAD_FILE + tic.file_path).dontAnimate().into(imgPreview);
                                        imgPreview.setVisibility(View.VISIBLE);
                                        filecontainer.setVisibility(View.GONE);
                                    } else if (tic.file_path.isEmpty() == false) {
                                        viewPath = API.URL_DOWNLOAD_FILE + tic.file_path;
                                        Glide.with(mContext1).load(API.URL_DOWNLOAD_FILE + tic.file_path).dontAnimate().into(imgPreview);
                                        filecontainer.setVisibility(View.GONE);
                                        imgPreview.setVisibility(View.VISIBLE);
                                    } else {
                                        imgPreview.setVisibility(View.GONE);
                                    }
                                } else {
                                    if (tic.file_path.isEmpty() == false) {
                                        viewPath = API.URL_DOWNLOAD_FILE + tic.file_path;
                                        Glide.with(mContext1).load(API.URL_DOWNLOAD_FILE + tic.file_path).dontAnimate().into(imgPreview);
                                        filecontainer.setVisibility(View.GONE);
                                        imgPreview.setVisibility(View.VISIBLE);
                                    } else {
                                        imgPreview.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }
                    } else {
                        imgPreview.setVisibility(View.GONE);
                    }
                } else if (fileextention.equalsIgnoreCase("MP4") || fileextention.equalsIgnoreCase("AVI") || fileextention.equalsIgnoreCase("MPG")
                        || fileextention.equalsIgnoreCase("MPEG") || fileextention.equalsIgnoreCase("mkv") || fileextention.equalsIgnoreCase("flv")
                        || fileextention.equalsIgnoreCase("wmv") || fileextention.equalsIgnoreCase("mov") || fileextention.equalsIgnoreCase("3gp")) {
                    imgThumb.setImageResource(R.drawable.ic_thumb_video);
                    if (tic.direction.equalsIgnoreCase("in")) {
                        ((TextView) v.findViewById(R.id.txtFileIn)).setText("Video");
                    } else {
                        ((TextView) v.findViewById(R.id.txtFileOut)).setText("Video");
                    }
                } else if (fileextention.equalsIgnoreCase("MP3") || fileextention.equalsIgnoreCase("WAV")) {
                    imgThumb.setImageResource(R.drawable.ic_thumb_audio);
                    if (tic.direction.equalsIgnoreCase("in")) {
                        ((TextView) v.findViewById(R.id.txtFileIn)).setText("Audio");
                    } else {
                        ((TextView) v.findViewById(R.id.txtFileOut)).setText("Audio");
                    }
                } else if (fileextention.equalsIgnoreCase("vcf")) {
                    imgThumb.setImageResource(R.drawable.ic_thumb_contact);
                    if (tic.direction.equalsIgnoreCase("in")) {
                        ((TextView) v.findViewById(R.id.txtFileIn)).setText("Contact");
                    } else {
                        ((TextView) v.findViewById(R.id.txtFileOut)).setText("Contact");
                    }
                } else if (fileextention.equalsIgnoreCase("pdf")) {
                    imgThumb.setImageResource(R.drawable.ic_pdf_30);
                    if (tic.direction.equalsIgnoreCase("in")) {
                        ((TextView) v.findViewById(R.id.txtFileIn)).setText("PDF Document");
                    } else {
                        ((TextView) v.findViewById(R.id.txtFileOut)).setText("PDF Document");
                    }
                } else {
                    imgThumb.setImageResource(R.drawable.ic_thumb_file);
                    if (tic.direction.equalsIgnoreCase("in")) {
                        ((TextView) v.findViewById(R.id.txtFileIn)).setText("File");
                    } else {
                        ((TextView) v.findViewById(R.id.txtFileOut)).setText("File");
                    }
                }
            }


            // A long press on the bubble opens the delete/forward dialog for this position.
            downlaodBtn.setLongClickable(true);
            downlaodBtn.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View view) {
                    deleteMessageConfirm(position);
                    return true;
                }
            });

            // viewPath is copied into a final for the listener; a non-empty value means an image
            // preview source was found, so a tap opens the image viewer instead of opening or
            // downloading the file.
            final String vp = viewPath;
            downlaodBtn.setClickable(true);
            final String finalFileextention = fileextention;
            downlaodBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // For file messages the handler picks between opening the local file,
                    // downloading it, opening a file from the files table, or showing an image in
                    // the viewer.
                    if (tic.msg_type.equalsIgnoreCase("F")) {
                        File f;
                        // No preview source but a server path: open the file from the app folder
                        // if present, otherwise download it there.
                        if (vp.isEmpty() && !tic.file_path.isEmpty()) {
                            String destination = Environment.getExternalStorageDirectory() + File.separator + APP.FOLDER_NAME + File.separator + tic.file_name;
                            Log.e("Destination", destination);

                            f = new File(destination);

                            if (f.exists()) {
                                // Video files go to MyPlayerActivity with the path as "url"; all
                                // other files go to ACTION_VIEW through the package's ".provider"
                                // FileProvider authority, with read permission granted on the URI.
                                if (finalFileextention.equalsIgnoreCase("MP4") || finalFileextention.equalsIgnoreCase("AVI") || finalFileextention.equalsIgnoreCase("MPG")
                                        || finalFileextention.equalsIgnoreCase("MPEG") || finalFileextention.equalsIgnoreCase("mkv") || finalFileextention.equalsIgnoreCase("flv")
                                        || finalFileextention.equalsIgnoreCase("wmv") || finalFileextention.equalsIgnoreCase("mov") || finalFileextention.equalsIgnoreCase("3gp")) {
                                    Intent videoPlayer = new Intent(mContext1, MyPlayerActivity.class);
                                    videoPlayer.putExtra("url", destination);
                                    mContext1.startActivity(videoPlayer);
                                } else {
                                    Intent install = new Intent(Intent.ACTION_VIEW);
                                    install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                    // The MIME type is taken from the text after the last dot in
                                    // the path; a path with no dot yields its whole text as the
                                    // extension.
                                    String[] arr = destination.split("\\.");
                                    MimeTypeMap myMime = MimeTypeMap.getSingleton();
                                    String mimeType = myMime.getMimeTypeFromExtension(arr[arr.length - 1]);

                                    Uri apkURI = FileProvider.getUriForFile(mContext1, mContext1.getApplicationContext()
                                            .getPackageName() + ".provider", f);

                                    install.setDataAndType(apkURI, mimeType);
                                    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    try {
                                        mContext1.startActivity(install);
                                    } catch (android.content.ActivityNotFoundException anfe) {
                                        // When no installed app handles ACTION_VIEW for the file,
                                        // the user gets a toast instead of a crash.
                                        hlp.showToast("No app available to open file");
                                    } catch (Exception e) {

                                    }
                                }
                            } else {
                                String fileurl = API.URL_DOWNLOAD_FILE + tic.file_path;
                                if (finalFileextention.equalsIgnoreCase("JPEG") || finalFileextention.equalsIgnoreCase("JPG") || finalFileextention.equalsIgnoreCase("PNG") || finalFileextention.equalsIgnoreCase("GIF")) {
                                    downloadFile(destination, fileurl + "/large", position, tic.id);
                                } else {
                                    downloadFile(destination, fileurl, position, tic.id);
                                }
                            }
                        }
                        // No preview source and no server path: the file can only come from the
                        // files table, so the first row for this chat id is opened if its local
                        // file exists; otherwise the tap does nothing.
                        if (vp.isEmpty() && tic.file_path.isEmpty()) {
                            DBHelper db = new DBHelper(mContext1);
                            ArrayList<DBTableFiles> fl = db.getFiles("SELECT * FROM files WHERE chat_id=" + tic.id);
                            if (fl.size() > 0) {
                                DBTableFiles ff = fl.get(0);
                                f = new File(ff.filepath_local);
                                if (f.exists()) {
                                    if (finalFileextention.equalsIgnoreCase("MP4") || finalFileextention.equalsIgnoreCase("AVI") || finalFileextention.equalsIgnoreCase("MPG")
                                            || finalFileextention.equalsIgnoreCase("MPEG") || finalFileextention.equalsIgnoreCase("mkv") || finalFileextention.equalsIgnoreCase("flv")
                                            || finalFileextention.equalsIgnoreCase("wmv") || finalFileextention.equalsIgnoreCase("mov") || finalFileextention.equalsIgnoreCase("3gp")) {

                                        Intent videoPlayer = new Intent(mContext1, MyPlayerActivity.class);
                                        videoPlayer.putExtra("url", ff.filepath_local);
                                        mContext1.startActivity(videoPlayer);

                                    } else {
                                        Intent install = new Intent(Intent.ACTION_VIEW);
                                        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                        String[] arr = ff.filepath_local.split("\\.");
                                        MimeTypeMap myMime = MimeTypeMap.getSingleton();
                                        String mimeType = myMime.getMimeTypeFromExtension(arr[arr.length - 1]);

                                        Uri apkURI = FileProvider.getUriForFile(mContext1, mContext1.getApplicationContext()
                                                .getPackageName() + ".provider", f);

                                        install.setDataAndType(apkURI, mimeType);
                                        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        try {
                                            mContext1.startActivity(install);
                                        } catch (android.content.ActivityNotFoundException anfe) {
                                            hlp.showToast("No app available to open file");
                                        } catch (Exception e) {

                                        }
                                    }
                                }
                            }
                        } else if (!vp.isEmpty()) {
                            Intent intent = new Intent(mContext1, ImageViewer.class);
                            intent.putExtra("path", vp);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext1.startActivity(intent);
                        }

                    } else {
                        // For non-file messages, tapping a bubble that quotes another message asks
                        // ChatActivity to scroll to the quoted one.
                        if (tic.reply_id > 0 && mContext1 instanceof ChatActivity) {
                            ((ChatActivity) mContext1).scrollTo(tic.reply_id);

                        }
                    }
                }
            });

            // Both reply buttons hand the whole record to ChatActivity to enter reply mode;
            // outside ChatActivity they do nothing.
            View replyBtn = v.findViewById(R.id.btnSendReply);
            replyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mContext1 instanceof ChatActivity) {
                        ((ChatActivity) mContext1).serReplyMode(tic);
                    }
                }
            });
            View replyBtnIOut = v.findViewById(R.id.btnSendReplyOut);
            replyBtnIOut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mContext1 instanceof ChatActivity) {
                        ((ChatActivity) mContext1).serReplyMode(tic);
                    }
                }
            });

            onBind = false;
        }
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty, giving zero rows.
        return (null != itemiList ? itemiList.size() : 0);
    }

    /**
     * Holds only the row's root view; every child is looked up with findViewById on each bind
     * instead of being cached.
     */
    public class CustomViewHolder extends RecyclerView.ViewHolder {
        public View v;

        public CustomViewHolder(View itemView) {
            super(itemView);
            this.v = itemView;
        }
    }

    /**
     * Returns the text after the last dot. Examples: "a.b.jpg" gives "jpg", "notes" (no dot, index
     * -1) gives "notes", "file." gives an empty string. A null name throws.
     */
    public String getExtention(String filename) {
        return filename.substring(filename.lastIndexOf(".") + 1);
    }

    /**
     * Converts density-independent pixels to pixels, rounded to nearest. Example: 60dp at density
     * 2.75 gives 165px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = mContext1.getResources().getDisplayMetrics();
        int px = Math.round(dp * displayMetrics.density);
        return px;
    }

    /**
     * Offers Delete, Forward and Cancel for the message at pos; pos is fixed when the dialog is
     * built, so it refers to whatever is at that index when a button is pressed.
     */
    private void deleteMessageConfirm(final int pos) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext1, R.style.confirmdialog);

        alertDialog.setMessage("");

        alertDialog.setPositiveButton("Delete", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteMessage(pos);
            }
        });
        // Forward puts the whole record in AppSession and passes sender, xmpp user, name, group
        // and delivery type to FriendListForwordActivity.
        alertDialog.setNeutralButton("Forward", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(mContext1, "forword", Toast.LENGTH_LONG).show();
                AppSession appSession = new AppSession(mContext1);
                appSession.setMessage(itemiList.get(pos));
                Intent ii = new Intent(mContext1, FriendListForwordActivity.class);
                ii.putExtra("chat_user_id", itemiList.get(pos).msg_from);
                ii.putExtra("chat_user_xmpp", itemiList.get(pos).xmpp_user);
                ii.putExtra("chat_user_name", itemiList.get(pos).name);
                ii.putExtra("group_id", itemiList.get(pos).group_id);
                ii.putExtra("delivery_type", itemiList.get(pos).delivery_type);
                mContext1.startActivity(ii);
            }
        });

        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }

    /**
     * Deletes on the server first and changes local state only on success. The request carries the
     * helper's device fields plus pk_chat_id and direction, and a loader is shown until the
     * response arrives.
     */
    public void deleteMessage(final int pos) {
        HashMap<String, String> req_data = hlp.getDevice();
        req_data.put("pk_chat_id", "" + itemiList.get(pos).pk_chat_id);
        req_data.put("direction", itemiList.get(pos).direction);
        hlp.showLoader("Deleting...");
        TLHTTPRequest requestHttp = new TLHTTPRequest(API.URL_DELETE_CHAT, req_data, new TLHTTPCallback() {
            @Override
            public void processFinish(String responseBody) {
                hlp.hideLoader();
                try {
                    // Only a JSON reply with status "1" removes the chat row from the database and
                    // the item from the list; any other status leaves everything unchanged, and a
                    // reply that is not JSON is caught and logged.
                    JSONObject juser = new JSONObject(responseBody);
                    String status = juser.getString("status");
                    if (status.equalsIgnoreCase("1")) {
                        DBHelper db = new DBHelper(mContext1);
                        db.delete("chat", "pk_chat_id=" + itemiList.get(pos).pk_chat_id);
                        // The list item is removed before notifying, so the notified position
                        // matches the list contents; the full refresh after notifyItemRemoved
                        // re-binds every row, so remaining positions captured by listeners are
                        // rebuilt.
                        itemiList.remove(pos);
                        notifyItemRemoved(pos);
                        notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void processFailed(int responseCode, String errorMessage) {
                hlp.hideLoader();
                hlp.showToast("No internet connection. Unable to delete.");
            }
        });
        requestHttp.execute();
    }

    /**
     * Returns true only when path resolves strictly inside the app folder. Both paths are made
     * canonical, so ".." segments are resolved before comparing, and the trailing separator in the
     * check rejects the folder itself as well as a sibling such as a folder named FOLDER_NAME2.
     * Any IOException while resolving gives false.
     */
    private boolean isInsideAppFolder(String path) {
        try {
            String base = new File(Environment.getExternalStorageDirectory(), APP.FOLDER_NAME).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Queues a download of url into detination for the record at pos, tagged with the record id.
     * Destinations outside the app folder are logged and ignored, and a record already marked
     * downloading is not queued twice.
     */
    public void downloadFile(String detination, String url, int pos, long id) {
        if (!isInsideAppFolder(detination)) {
            Log.e("DOWNLOAD", "Invalid destination: " + detination);
            return;
        }
        if (itemiList.get(pos).downloading == false) {
            Log.e("DOWNLOAD", url);
            Uri downloadUri = Uri.parse(url);
            Uri destinationUri = Uri.parse(detination);
            Log.e("DESTINATION URI", "URI:" + destinationUri.toString());
            Log.e("DESTINATION PATH", "URI:" + destinationUri.getPath());
            // Marking the record as downloading with progress 0 and re-binding its row makes the
            // progress bar appear before any bytes arrive.
            itemiList.get(pos).downloading = true;
            itemiList.get(pos).downloadprogress = 0;
            notifyItemChanged(pos);
            /*Add Wake lock for background notifications*/
            wakeLock.acquire();
            /*Build download*/
            DownloadRequest downloadRequest = new DownloadRequest(downloadUri)
                    .addCustomHeader("Auth-Token", "YourTokenApiKey")
                    .setRetryPolicy(new DefaultRetryPolicy())
                    .setDestinationURI(destinationUri).setPriority(DownloadRequest.Priority.HIGH)
                    .setStatusListener(new DownloadStatusListenerV1() {
                        @Override
                        public void onDownloadComplete(DownloadRequest downloadRequest) {
                            wakeLock.release();
                            if (itemiList.get(pos).id == id) {
                                itemiList.get(pos).downloadprogress = 100;
                                itemiList.get(pos).downloading = false;
                                notifyItemChanged(pos);

                                File f = new File(detination);
                                Intent install = new Intent(Intent.ACTION_VIEW);
                                install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                // The MIME type comes from the text after the last dot of the
                                // destination path, as in the tap handler.
                                String[] arr = detination.split("\\.");
                                MimeTypeMap myMime = MimeTypeMap.getSingleton();
                                String mimeType = myMime.getMimeTypeFromExtension(arr[arr.length - 1]);

                                Uri apkURI = FileProvider.getUriForFile(mContext1, mContext1.getApplicationContext()
                                        .getPackageName() + ".provider", f);

                                install.setDataAndType(apkURI, mimeType);
                                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                try {
                                    mContext1.startActivity(install);
                                } catch (ActivityNotFoundException anfe) {
                                    hlp.showToast("No app available to open file");
                                }
                                notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage) {
                            wakeLock.release();
                        }

                        @Override
                        public void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress) {
                            if (itemiList.get(pos).id == id) {
                                itemiList.get(pos).downloadprogress = progress;
                                notifyItemChanged(pos);
                            }
                        }
                    });
            downloadManager.add(downloadRequest);
        }
    }

    /**
     * Draws a compact preview of the quoted message into parent. A fresh layout is inflated on
     * each call and the parent is cleared before adding it, so rebinding never stacks old
     * previews.
     */
    public void renderReplyContent(ViewGroup parent, DBTableChats chat) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_reply_list, parent, false);
        ((TextView) v.findViewById(R.id.txtReplyName)).setText(chat.name);
        ((TextView) v.findViewById(R.id.txtReplyMessage)).setText(chat.msg);

        // File messages show a type label and icon; only images also show a thumbnail, loaded from
        // the app folder when the file exists there and from the server otherwise.
        if (chat.msg_type.equalsIgnoreCase("F")) {
            v.findViewById(R.id.rp_img_thumb).setVisibility(View.GONE);
            v.findViewById(R.id.replyFile).setVisibility(View.VISIBLE);
            // Same extension rule as getExtention: text after the last dot, so a name ending in a
            // dot gives an empty extension and falls to the generic "File" label.
            String fileextention = chat.file_name.substring(chat.file_name.lastIndexOf(".") + 1);
            ImageView imgThumb = (ImageView) v.findViewById(R.id.rpl_thumb_img);

            if (!fileextention.isEmpty()) {
                if (fileextention.equalsIgnoreCase("JPEG") || fileextention.equalsIgnoreCase("JPG") || fileextention.equalsIgnoreCase("PNG") || fileextention.equalsIgnoreCase("GIF")) {
                    v.findViewById(R.id.rp_img_thumb).setVisibility(View.VISIBLE);
                    String destination = Environment.getExternalStorageDirectory() + File.separator + APP.FOLDER_NAME + File.separator + chat.file_name;
                    File f = new File(destination);
                    ImageView imgView = (ImageView) v.findViewById(R.id.rp_img_thumb);
                    if (f.exists()) {
                        Glide.with(mContext1).load(destination).dontAnimate().into(imgView);
                    } else {
                        String viewPath = API.URL_DOWNLOAD_FILE + chat.file_path;
                        Glide.with(mContext1).load(viewPath).dontAnimate().into(imgView);
                    }
                    imgThumb.setImageResource(R.drawable.ic_image_30);
                    ((TextView) v.findViewById(R.id.txtReplyFType)).setText("Photo");
                } else if (fileextention.equalsIgnoreCase("MP4") || fileextention.equalsIgnoreCase("AVI") || fileextention.equalsIgnoreCase("MPG")
                        || fileextention.equalsIgnoreCase("MPEG") || fileextention.equalsIgnoreCase("mkv") || fileextention.equalsIgnoreCase("flv")
                        || fileextention.equalsIgnoreCase("wmv") || fileextention.equalsIgnoreCase("mov") || fileextention.equalsIgnoreCase("3gp")) {
                    imgThumb.setImageResource(R.drawable.ic_thumb_video);
                    ((TextView) v.findViewById(R.id.txtReplyFType)).setText("Video");
                } else if (fileextention.equalsIgnoreCase("MP3") || fileextention.equalsIgnoreCase("WAV")) {
                    imgThumb.setImageResource(R.drawable.ic_thumb_audio);
                    ((TextView) v.findViewById(R.id.txtReplyFType)).setText("Audio");
                } else if (fileextention.equalsIgnoreCase("vcf")) {
                    imgThumb.setImageResource(R.drawable.ic_thumb_contact);
                    ((TextView) v.findViewById(R.id.txtReplyFType)).setText("Contact");
                } else if (fileextention.equalsIgnoreCase("pdf")) {
                    imgThumb.setImageResource(R.drawable.ic_pdf_30);
                    ((TextView) v.findViewById(R.id.txtReplyFType)).setText("Document");
                } else {
                    imgThumb.setImageResource(R.drawable.ic_thumb_file);
                    ((TextView) v.findViewById(R.id.txtReplyFType)).setText("File");
                }
            } else {
                imgThumb.setImageResource(R.drawable.ic_thumb_file);
                ((TextView) v.findViewById(R.id.txtReplyFType)).setText("File");
            }
        } else {
            v.findViewById(R.id.replyFile).setVisibility(View.GONE);
        }

        // Replacing the children here is what makes repeated binds of the same container keep one
        // preview.
        parent.removeAllViews();
        parent.addView(v);
    }

    /**
     * Turns a Unicode code point into a String. Example: 0x41 gives "A"; code points above 0xFFFF
     * produce a two-char surrogate pair.
     */
    public String getEmojiByUnicode(int unicode) {
        return new String(Character.toChars(unicode));
    }

}
