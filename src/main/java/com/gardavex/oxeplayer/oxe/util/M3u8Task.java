/*
 * Downloads an HLS playlist in the background and parses it into an M3U8 object of segment files
 * with their durations, then keeps it for snapshot lookups. doInBackground fetches the playlist at
 * the constructor's URL. If a line names another .m3u8 playlist, getM3U8ByURL fetches and parses
 * that one instead, recursing the same way. onPostExecute stores the result in the m3u8 field,
 * which setCurrentBitmap reads. Before completion, or after a failed fetch, that field is null and
 * setCurrentBitmap does nothing.
 */
package com.gardavex.oxeplayer.oxe.util;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.List;

public class M3u8Task extends AsyncTask<String, Integer, M3U8> {
 
    /**
     * Assigned only in onPostExecute; null until the task completes, and null again if parsing
     * returned no playlist.
     */
    private M3U8 m3u8;
   
    private String mUrl;
    private ImageView iv_snapshot;
    public M3u8Task(ImageView iv_snapshot,String mUrl){
        this.mUrl = mUrl;
        this.iv_snapshot = iv_snapshot;
    }

     @Override
     protected void onPreExecute() {
         super.onPreExecute();
     }
 
     @Override
     protected M3U8 doInBackground(String... url) {
         try {
         URL urlObj = new URL(mUrl);
         HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
         if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
             // getURL reports the address after any followed redirect, so relative entries resolve
             // against the final location.
             URL m3u8Url = conn.getURL();
             String playUrl = m3u8Url.toString();
             InputStream inputStream = conn.getInputStream();
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
             String line = null;
             String basepath = playUrl.substring(0, playUrl.lastIndexOf("/") + 1);
             M3U8 m3u8 = new M3U8();
             m3u8.setBasepath(basepath);
             float seconds = 0.0f;
             while ((line = reader.readLine()) != null) {
                 // Blank lines and tags carry no segment file; only #EXTINF durations are read,
                 // and every other tag is skipped.
                 if (line.startsWith("#") || line.isEmpty()) {
                     if (line.startsWith("#EXTINF:")) {
                         line = line.substring(8);
                     } else {
                         continue;
                     }
                     // The duration ends at the first comma, so "#EXTINF:9.5,title" yields 9.5.
                     int index = line.indexOf(",");
                     if (index != -1)
                         line = line.substring(0, index);
                     try {
                         seconds = Float.parseFloat(line);
                     } catch (Exception e) {
                         // unparsable duration: reset and keep reading
                         seconds = 0.0f;
                     }
                     continue;
                 } else if (line.endsWith("m3u8")) {
                     // The nested playlist's result is returned in place of any segments collected
                     // so far from this one.
                     return getM3U8ByURL(new URL(m3u8Url, line).toString());
                 } else {
                     System.out.println("----------------------------------" + line);
                     // Uses the duration from the latest #EXTINF, then resets it so a segment
                     // without its own tag gets 0.
                     m3u8.addTs(new M3U8.Ts(line, seconds));
                     seconds = 0.0f;
                 }
             }
             reader.close();
             return m3u8;
         }
         }catch (IOException e) {}
         return null;
     }

    @Override
     protected void onPostExecute(M3U8 result) {
         super.onPostExecute(result);
         this.m3u8 = result;
     }

    /**
     * Chooses the first segment whose running total of durations reaches position, compared in the
     * same unit as those durations; durations 10, 10, 10 with position 15 sum to 10 then 20, so
     * the second segment is chosen, and a position beyond the total chooses none.
     */
    public void setCurrentBitmap(long position){
        if(this.m3u8 != null){
            List<M3U8.Ts> tsList = this.m3u8.getTsList();
            M3U8.Ts currentTs = null;
            float sum = 0;
            for (int i = 0; i < tsList.size(); i++) {
                M3U8.Ts ts = tsList.get(i);
                sum += ts.getSeconds();
                if(sum >= position){
                    currentTs = ts;
                    break;
                }
            }
            if(currentTs != null){
                String url = currentTs.getFile();
                String basepath = m3u8.getBasepath();
                if (!url.matches("\\w+://.*")) url = basepath + url;
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                Hashtable<String, String> headers = new Hashtable<>();
                retriever.setDataSource(url, headers);
                // Time 0 within the chosen segment, so the frame is the sync frame nearest the
                // segment start rather than the exact position.
                Bitmap bitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                // release declares IOException on newer platform levels; it is ignored here.
                try { retriever.release(); }catch (IOException e) {}
                if(iv_snapshot != null)iv_snapshot.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Parses the playlist at url like doInBackground, minus the console output per segment, and
     * recurses for any further nested .m3u8 entry.
     */
    private M3U8 getM3U8ByURL(String url) {
        try {
        URL m3u8Url = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) m3u8Url.openConnection();
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            m3u8Url = conn.getURL();
            String playUrl = m3u8Url.toString();
            InputStream inputStream = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line = null;
            String basepath = playUrl.substring(0, playUrl.lastIndexOf("/") + 1);
            M3U8 m3u8 = new M3U8();
            m3u8.setBasepath(basepath);
            float seconds = 0.0f;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("#") || line.isEmpty()) {
                    if (line.startsWith("#EXTINF:")) {
                        line = line.substring(8);
                    } else {
                        continue;
                    }
                    int index = line.indexOf(",");
                    if (index != -1)
                        line = line.substring(0, index);
                    try {
                        seconds = Float.parseFloat(line);
                    } catch (Exception e) {
                        // unparsable duration: reset and keep reading
                        seconds = 0.0f;
                    }
                    continue;
                } else if (line.endsWith("m3u8")) {
                    return getM3U8ByURL(new URL(m3u8Url, line).toString());
                } else {
                    m3u8.addTs(new M3U8.Ts(line, seconds));
                    seconds = 0.0f;
                }
            }
            reader.close();
            return m3u8;
        }
        }catch (IOException e) {}
        return null;
    }
}
