/*
 * Reports the default display's active mode, its distinct supported modes and, where the firmware
 * exposes one, a parsed EDID summary, all as one JSON object. read() caches its result for 15
 * seconds of elapsed realtime, so callers within that window get the same object. Display-API
 * failures and EDID failures are caught separately, so either part can report while the other
 * fails. readEdid tries HDMI connector nodes under /sys/class/drm first, then two fixed paths, and
 * returns the first data that passes header and checksum checks.
 */
package hu.valmevex.cloudplayer;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.SystemClock;
import android.view.Display;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class HdmiTelemetry {
  private final Context context; private JSONObject snapshot = new JSONObject();
  private long sampled = 0L;
  HdmiTelemetry(Context context){ this.context=context; }
  synchronized JSONObject read(){
    // sampled is 0 until the first read, so the first call always samples; e.g. a read at 10000 ms
    // followed by one at 20000 ms returns the cached object, since 10000 < 15000.
    long now = SystemClock.elapsedRealtime(); if(sampled > 0 && now-sampled < 15000L) return snapshot;
    JSONObject result = new JSONObject();
    try {
      DisplayManager manager = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
      Display display = manager.getDisplay(Display.DEFAULT_DISPLAY); if(display == null) throw new IOException("Az Android nem jelent kijelzőt");
      Display.Mode active = display.getMode(); JSONArray modes = new JSONArray(); Set<String> unique = new HashSet<>();
      for(Display.Mode mode : display.getSupportedModes()){
        String key = mode.getPhysicalWidth()+"x"+mode.getPhysicalHeight()+"@"+mode.getRefreshRate();
        // Modes are deduplicated by width, height and refresh rate, so modes differing only in
        // other fields collapse into one entry, and at most 32 are kept.
        if(unique.add(key) && modes.length() < 32) modes.put(mode(mode));
      }
      result.put("state","reported").put("source","Android Display API").put("active",mode(active))
        .put("modes",modes).put("displayName",display.getName()).put("sampledAt",System.currentTimeMillis());
    } catch(Exception ex){ try { result.put("state","unavailable").put("error","Az Android kijelzőadatai nem érhetők el"); } catch(Exception ignored){} }
    // The EDID entry is attempted whatever the Display API outcome, so an "unavailable" result can
    // still carry EDID data.
    try { result.put("edid", readEdid()); } catch(Exception ignored){}
    // Failed results are cached too, so a failure is not retried until the 15-second window
    // passes.
    sampled = now; snapshot = result; return result;
  }
  private JSONObject mode(Display.Mode mode) throws Exception {
    return new JSONObject().put("width",mode.getPhysicalWidth()).put("height",mode.getPhysicalHeight())
      .put("hz",Math.round(mode.getRefreshRate()*100.0)/100.0);
  }
  private JSONObject readEdid() throws Exception {
    List<File> candidates = new ArrayList<>(); File[] connectors = new File("/sys/class/drm").listFiles();
    if(connectors != null) for(File connector : connectors) if(connector.getName().contains("HDMI")) candidates.add(new File(connector,"edid"));
    candidates.add(new File("/sys/class/amhdmitx/amhdmitx0/rawedid"));
    candidates.add(new File("/sys/class/hdmi/hdmi/edid"));
    // Set once a readable node returned data that did not validate as EDID
    boolean invalidNode = false;
    for(File candidate : candidates) {
      try {
        if(!candidate.canRead()) continue;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Input over 4096 bytes throws; the per-candidate catch then skips the node without
        // marking it as invalid.
        try (InputStream in = new FileInputStream(candidate)) { byte[] chunk=new byte[256]; int n; while((n=in.read(chunk)) != -1){ if(bytes.size()+n>4096) throw new IOException("EDID túl nagy"); bytes.write(chunk,0,n); } }
        byte[] data = bytes.toByteArray(); if(data.length == 0) continue;
        // Some firmwares expose the EDID as hex text instead of raw bytes
        if((data.length < 128 || (data[0]&0xff) != 0x00)) {
          String hex = new String(data,"US-ASCII").replaceAll("\\s","");
          // Only an even-length string made entirely of hex digits is converted, e.g. "00ff"
          // becomes bytes 0x00 and 0xff; anything else stays raw and fails the checks below.
          if(hex.matches("[0-9a-fA-F]+") && hex.length()%2 == 0) { data=new byte[hex.length()/2]; for(int i=0;i<data.length;i++) data[i]=(byte)Integer.parseInt(hex.substring(i*2,i*2+2),16); }
        }
        if(data.length >= 128 && data.length%128 == 0) {
          // A valid base block starts with 00, six FF bytes and 00, and the data length must be a
          // whole number of 128-byte blocks.
          int[] header={0,255,255,255,255,255,255,0}; boolean valid=true; for(int i=0;i<8;i++) if((data[i]&0xff)!=header[i]) valid=false;
          // Byte 126 holds the extension count, so the data must hold that many blocks plus the
          // base block.
          int blocks=(data[126]&0xff)+1; if(data.length < blocks*128) valid=false;
          // Every 128-byte block must sum to zero modulo 256.
          for(int b=0;b<data.length/128;b++){ int sum=0; for(int i=b*128;i<(b+1)*128;i++) sum += data[i]&0xff; if((sum&0xff)!=0) valid=false; }
          if(valid) {
            int code=((data[8]&0xff)<<8)|(data[9]&0xff); String vendor="";
            // Bytes 8–9 form a big-endian value of three 5-bit letters where 1 maps to 'A'; e.g.
            // values 1, 2, 3 give "ABC", and any value outside 1–26 gives '?'.
            for(int shift : new int[]{10,5,0}){ int value=(code>>shift)&31; vendor += value>=1&&value<=26 ? (char)(64+value) : '?'; }
            // Scans the four 18-byte descriptors at offsets 54, 72, 90 and 108 for tag 0xFC and
            // takes 13 bytes from offset+5; if several match, the last one wins.
            String name=""; for(int off=54; off<=108; off+=18) if(data[off]==0&&data[off+1]==0&&data[off+3]==(byte)0xfc) name=new String(data,off+5,13,"US-ASCII").replaceAll("[^\\x20-\\x7e]","").trim();
            return new JSONObject().put("state","read").put("manufacturer",vendor).put("name",name).put("blocks",blocks).put("checksumValid",true).put("version",(data[18]&0xff)+"."+(data[19]&0xff));
          }
        }
        // Reached only for readable, non-empty data that failed validation.
        invalidNode = true;
      } catch(Exception ignored) {}
    }
    return new JSONObject().put("state", invalidNode ? "invalid" : "unavailable").put("detail",
      invalidNode ? "Az olvasható EDID ellenőrzése sikertelen" : "A firmware nem ad olvasható EDID-t az alkalmazásnak. A HDMI-módok ettől függetlenül jelenthetők.");
  }
}
