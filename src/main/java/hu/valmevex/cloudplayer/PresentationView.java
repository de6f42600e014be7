/*
 * Plays a JSON playlist of video, image and placeholder items inside one canvas that can be
 * rotated and scaled, with optional logo and text overlays drawn on top. Two Layer slots take
 * turns: the active slot plays while the other is prepared with the following item. advance swaps
 * the slots behind a ValueAnimator transition and then releases the old one. setManifest and
 * restartList rebuild everything through clear, which sets closed and bumps generation so that
 * late decoder and player callbacks drop their results. Images and timed videos move on through
 * one delayed Runnable whose deadline is stored, so pausing can freeze the remaining time and
 * resume it later.
 */
package hu.valmevex.cloudplayer;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Player callbacks, decoded bitmaps and timers all reach this view on the main looper through ui.
 * Only bitmap decoding runs on the single decoder thread, and it posts its result back before
 * touching any view or field.
 */
public class PresentationView extends FrameLayout {
 /**
  * Maps an asset's JSON object to the Uri that both MediaPlayer and the bitmap decoder open.
  */
 public interface Files { Uri uri(JSONObject asset); }
 /**
  * status receives an asset id with an error text, and an empty text on a successful start. event
  * is a no-op unless overridden and receives start and end reports with the play id, position and
  * duration in milliseconds.
  */
 public interface Report { void status(String asset, String error); default void event(String type, String asset, String play, long position, long duration, String error){} }
 /**
  * layers[active] is the slot on screen, and layers[1-active] holds the preloaded next item.
  * generation lets async image decodes detect that clear ran while they worked. remainingMs and
  * deadlineMs track the pending auto-advance. moving is true while a transition runs, and
  * queuedNext holds an advance that was requested during it. pendingCompletion records a video
  * that ended while paused. signature suppresses restarts for an unchanged manifest.
  * appliedRotation stays -1 until updateCanvas has run.
  */
 private final Files files; private final Report report; private final Handler ui = new Handler(Looper.getMainLooper()); private final ExecutorService decoder = Executors.newSingleThreadExecutor(); private FrameLayout canvas; private JSONObject playlist; private JSONArray assets, items; private final Layer[] layers = new Layer[2]; private int active = 0,index=0,generation=0,rotation=0,appliedRotation=-1; private boolean closed=false, moving=false, queuedNext=false, paused=false, pendingCompletion=false; private long remainingMs=0L, deadlineMs=0L; private String requestedContentVersion=""; private ImageView logo; private TextView text; private FrameLayout textBox; private ValueAnimator ticker; private ValueAnimator transition; private String signature="";
 /**
  * Layers and overlays all go into the canvas child, so a single rotation and scale on canvas
  * moves them together. The black root shows through wherever the scaled canvas does not cover the
  * view.
  */
 public PresentationView(Context c,Files f,Report r){super(c);files=f;report=r;setBackgroundColor(Color.BLACK);setClipChildren(true);canvas=new FrameLayout(c);canvas.setClipChildren(true);addView(canvas,new LayoutParams(MATCH_PARENT,MATCH_PARENT));}
 /**
  * Rotation values other than 90, 180 or 270 become 0, so 45 plays as 0. The signature joins the
  * playlist text, the assets text and the rotation. An identical manifest returns early and keeps
  * playing, while contentVersion is still updated. With no playlist the assets are left out of the
  * signature. closed is reset after clear so that prepare can work again, and overlays are built
  * only when there is at least one item.
  */
 public void setManifest(JSONObject m){requestedContentVersion=m.optString("contentVersion");JSONObject p=m.optJSONObject("playlist");JSONArray a=m.optJSONArray("assets");JSONObject d=m.optJSONObject("device");int nextRotation=d==null?0:d.optInt("rotation",0);if(nextRotation!=90&&nextRotation!=180&&nextRotation!=270)nextRotation=0;String next=(p==null?"":p.toString()+a)+"/rotation="+nextRotation;if(next.equals(signature))return;signature=next;clear();rotation=nextRotation;appliedRotation=-1;closed=false;playlist=p;assets=a;updateCanvas();items=p==null?null:p.optJSONArray("items");index=0;active=0;if(items!=null&&items.length()>0){prepare(0,0);overlays();}}
 /**
  * Linear scan that returns the first asset whose id matches. It returns null when assets is
  * missing or nothing matches.
  */
 private JSONObject find(String id){if(assets==null)return null;for(int i=0;i<assets.length();i++){JSONObject a=assets.optJSONObject(i);if(a!=null&&a.optString("id").equals(id))return a;}return null;}
 // Decodes bounds first, then samples the image down so its longer side stays within 2048 px.
 private Bitmap bitmap(Uri u){try{BitmapFactory.Options o=new BitmapFactory.Options();o.inJustDecodeBounds=true;try(InputStream in=getContext().getContentResolver().openInputStream(u)){BitmapFactory.decodeStream(in,null,o);}o.inSampleSize=1;while(Math.max(o.outWidth,o.outHeight)/o.inSampleSize>2048)o.inSampleSize*=2;o.inJustDecodeBounds=false;try(InputStream in=getContext().getContentResolver().openInputStream(u)){return BitmapFactory.decodeStream(in,null,o);}}catch(Exception e){return null;}}
 /**
  * Works on an empty slot without error. The player is released before the Surface it renders
  * into. The slot is nulled so that callbacks checking layers[n]!=l ignore any late events.
  */
 private void release(int n){Layer l=layers[n];if(l==null)return;l.view.animate().cancel();if(l.player!=null)try{l.player.release();}catch(Exception ignored){}if(l.surface!=null)l.surface.release();canvas.removeView(l.view);if(l.bitmap!=null){l.bitmap.recycle();l.bitmap=null;}layers[n]=null;}
 /**
  * Always frees the slot first, so a re-prepare never leaks the old player. The new view is opaque
  * only in the active slot; a preload slot stays at alpha 0 until advance shows it. Overlays are
  * brought forward again so they stay above the new layer. An item whose asset cannot be found
  * fails at once. Videos open their player when the surface exists. For example, a 3840×2160
  * custom frame gets a 2048×1152 texture scaled by 1.875. Keyed images decode off-thread and are
  * dropped and recycled if the slot or generation changed. Anything else becomes a text
  * placeholder that is ready immediately.
  */
 private void prepare(int n,int itemIndex){release(n);if(closed||items==null||itemIndex>=items.length())return;int g=generation;Layer l=new Layer();layers[n]=l;l.itemIndex=itemIndex;l.item=items.optJSONObject(itemIndex);l.asset=l.item==null?null:find(l.item.optString("mediaId"));l.view=new FrameLayout(getContext());l.view.setBackgroundColor(Color.BLACK);l.view.setAlpha(n==active?1f:0f);canvas.addView(l.view,new LayoutParams(MATCH_PARENT,MATCH_PARENT));l.content=new FrameLayout(getContext());l.content.setClipChildren(true);l.view.addView(l.content,frameParams(contentFrame(l.item)));if(logo!=null)logo.bringToFront();if(textBox!=null)textBox.bringToFront(); else if(text!=null)text.bringToFront();if(l.asset==null){failure(n,l,"Hi"+"\u00e1nyz\u00f3 m\u00e9diatartalom");return;}
  // In custom layouts the texture is kept within 2048 px and scaled back up to the frame size, or
  // to the wall's size when there is no frame.
  if(l.asset.optString("type").startsWith("video")){if(useDirectVideo()){prepareDirectVideo(n,l);return;}TextureView tv=new TextureView(getContext());tv.setTag(frameFit(contentFrame(l.item)));FrameLayout.LayoutParams videoParams=new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT);if(custom()){FrameLayout.LayoutParams target=frameParams(contentFrame(l.item)==null?new JSONObject():contentFrame(l.item));float decoderScale=Math.min(1f,2048f/Math.max(target.width,target.height));videoParams=new FrameLayout.LayoutParams(Math.max(1,Math.round(target.width*decoderScale)),Math.max(1,Math.round(target.height*decoderScale)));tv.setPivotX(0);tv.setPivotY(0);tv.setScaleX(1f/decoderScale);tv.setScaleY(1f/decoderScale);}l.content.addView(tv,videoParams);tv.setSurfaceTextureListener(new TextureView.SurfaceTextureListener(){public void onSurfaceTextureAvailable(SurfaceTexture s,int w,int h){if(closed||layers[n]!=l)return;try{l.surface=new Surface(s);l.player=new MediaPlayer();l.player.setSurface(l.surface);l.player.setDataSource(getContext(),files.uri(l.asset));l.player.setVolume(0f,0f);l.player.setOnPreparedListener(mp->{if(closed||layers[n]!=l)return;fit(tv,mp.getVideoWidth(),mp.getVideoHeight());l.ready=true;if(n==active)start(l);});l.player.setOnCompletionListener(mp->{if(n!=active||closed||layers[n]!=l)return;if(paused){pendingCompletion=true;return;}if(l.item.optString("videoMode","full").equals("timed")){mp.seekTo(0);mp.start();}else advance("complete");});l.player.setOnErrorListener((mp,what,extra)->{failure(n,l,"Vide"+"\u00f3 / kodek hiba ("+what+")");return true;});l.player.prepareAsync();}catch(Exception e){failure(n,l,"Vide"+"\u00f3-el"+"\u0151k\u00e9sz\u00edt\u00e9si hiba");}}public void onSurfaceTextureSizeChanged(SurfaceTexture s,int w,int h){if(l.player!=null&&l.ready)fit(tv,l.player.getVideoWidth(),l.player.getVideoHeight());}public boolean onSurfaceTextureDestroyed(SurfaceTexture s){return true;}public void onSurfaceTextureUpdated(SurfaceTexture s){}});}
  else if(l.asset.has("key")){ImageView iv=new ImageView(getContext());iv.setScaleType(imageFit(frameFit(contentFrame(l.item))));l.content.addView(iv,new LayoutParams(MATCH_PARENT,MATCH_PARENT));decoder.execute(()->{Bitmap b=bitmap(files.uri(l.asset));ui.post(()->{if(closed||generation!=g||layers[n]!=l){if(b!=null)b.recycle();return;}if(b==null){failure(n,l,"A k"+"\u00e9"+"p nem olvashat"+"\u00f3");return;}l.bitmap=b;iv.setImageBitmap(b);l.ready=true;if(n==active)start(l);});});}
  else{TextView tv=new TextView(getContext());tv.setText("EXAMPLE "+"\u00b7"+" DEMO\n"+l.asset.optString("name"));tv.setTextColor(Color.WHITE);tv.setTextSize(32);tv.setGravity(Gravity.CENTER);l.content.addView(tv,new LayoutParams(MATCH_PARENT,MATCH_PARENT));l.ready=true;if(n==active)start(l);}}
 // Whether video is played on a SurfaceView without cross-fading between players.
 private boolean simpleDirectVideo(){return rotation==0&&Build.VERSION.SDK_INT>=31&&("standard".equals("compatibility")||("standard".equals("tx68")&&Build.MODEL.equalsIgnoreCase("TX68")));}
 /**
  * SurfaceView playback needs a device check to pass (the simple case, or API 34+ with a model
  * prefix at rotation 0). The transition must be fade or none, and every item must resolve to a
  * video asset. A single missing or non-video asset sends the whole playlist down the TextureView
  * path.
  */
 private boolean useDirectVideo(){if(!simpleDirectVideo()&&!(Build.VERSION.SDK_INT>=34&&Build.MODEL.toLowerCase(Locale.ROOT).startsWith("x88")&&rotation==0))return false;String transition=playlist.optString("transition","fade");if(!transition.equals("fade")&&!transition.equals("none"))return false;if(items==null||items.length()==0)return false;for(int i=0;i<items.length();i++){JSONObject item=items.optJSONObject(i);JSONObject asset=item==null?null:find(item.optString("mediaId"));if(asset==null||!asset.optString("type").startsWith("video"))return false;}return true;}
 /**
  * Same player wiring as the TextureView path: timed videos loop on completion, full videos
  * advance, and errors go to failure. Media-overlay Z order keeps this surface in the view
  * stacking of its window. When the surface is destroyed, only the display is detached, and a new
  * surface is attached to the same player; the player itself is freed later by release.
  */
 private void prepareDirectVideo(int n,Layer l){SurfaceView sv=new SurfaceView(getContext());l.directVideo=sv;sv.setZOrderMediaOverlay(true);sv.setAlpha(n==active?1f:0f);l.content.addView(sv,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT,Gravity.CENTER));sv.getHolder().addCallback(new SurfaceHolder.Callback(){@Override public void surfaceCreated(SurfaceHolder h){if(closed||layers[n]!=l)return;try{if(l.player!=null){l.player.setDisplay(h);return;}l.player=new MediaPlayer();l.player.setDisplay(h);l.player.setDataSource(getContext(),files.uri(l.asset));l.player.setVolume(0f,0f);l.player.setOnPreparedListener(mp->{if(closed||layers[n]!=l)return;fitDirect(l,mp.getVideoWidth(),mp.getVideoHeight());l.ready=true;if(n==active)start(l);});l.player.setOnCompletionListener(mp->{if(n!=active||closed||layers[n]!=l)return;if(paused){pendingCompletion=true;return;}if(l.item.optString("videoMode","full").equals("timed")){mp.seekTo(0);mp.start();}else advance("complete");});l.player.setOnErrorListener((mp,what,extra)->{failure(n,l,"Vide"+"\u00f3 / kodek hiba ("+what+")");return true;});l.player.prepareAsync();}catch(Exception e){failure(n,l,"Vide"+"\u00f3-el"+"\u0151k\u00e9sz\u00edt\u00e9si hiba");}}@Override public void surfaceChanged(SurfaceHolder h,int f,int w,int he){}@Override public void surfaceDestroyed(SurfaceHolder h){if(l.player!=null)try{l.player.setDisplay(null);}catch(Exception ignored){}}});}
 /**
  * Posted so the content size is known after layout. It skips a layer that has left both slots.
  * For example, a 1000×1000 video in 1920×1080 with contain gives scale min(1.92, 1.08) = 1.08, a
  * centered 1080×1080 view. With cover the scale is 1.92, giving 1920×1920, and the content frame
  * clips the overflow.
  */
 private void fitDirect(Layer l,int videoWidth,int videoHeight){if(videoWidth<=0||videoHeight<=0)return;l.content.post(()->{if(closed||(layers[0]!=l&&layers[1]!=l)||l.directVideo==null)return;int w=l.content.getWidth(),h=l.content.getHeight();if(w<=0||h<=0)return;String fit=frameFit(contentFrame(l.item));if(fit.equals("fill")){l.directVideo.setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT,Gravity.CENTER));return;}float scale=fit.equals("cover")?Math.max(w/(float)videoWidth,h/(float)videoHeight):Math.min(w/(float)videoWidth,h/(float)videoHeight);l.directVideo.setLayoutParams(new FrameLayout.LayoutParams(Math.max(1,Math.round(videoWidth*scale)),Math.max(1,Math.round(videoHeight*scale)),Gravity.CENTER));});}
 /**
  * A TextureView stretches video to its own size, so the matrix rescales relative to that size
  * around the center. For example, a 1920×1080 view with a 1080×1080 video and contain gives scale
  * 1, so the x factor is 1080/1920 = 0.5625 and the y factor is 1. fill resets to the identity
  * matrix.
  */
 private void fit(TextureView tv,int vw,int vh){float tw=tv.getWidth(),th=tv.getHeight();if(tw<=0||th<=0||vw<=0||vh<=0)return;String fit=String.valueOf(tv.getTag());if(fit.equals("fill")){tv.setTransform(new Matrix());return;}float scale=fit.equals("cover")?Math.max(tw/vw,th/vh):Math.min(tw/vw,th/vh);float sw=vw*scale,sh=vh*scale;Matrix m=new Matrix();m.setScale(sw/tw,sh/th,tw/2f,th/2f);tv.setTransform(m);}
 /**
  * duration prefers the ready player's length, otherwise the item's duration in seconds (default
  * 10, at least 0.1) times 1000. position derives elapsed time from the countdown when there is no
  * player. finish reports an end at most once, and only for a started layer. failure reports only
  * for the active slot and retries advance after 3000 ms. start runs once per layer, creates a
  * fresh play id, starts the timer for images and timed videos, and preloads unless a transition
  * is running.
  */
 private long duration(Layer l){if(l==null)return 0;if(l.player!=null&&l.ready)try{return Math.max(0,l.player.getDuration());}catch(Exception ignored){}return l.item==null?0:(long)(Math.max(0.1,l.item.optDouble("duration",10))*1000);}private long position(Layer l){if(l==null)return 0;if(l.player!=null&&l.ready)try{return Math.max(0,l.player.getCurrentPosition());}catch(Exception ignored){}return Math.max(0,duration(l)-(paused?remainingMs:Math.max(0,deadlineMs-SystemClock.elapsedRealtime())));}private void finish(Layer l,String type,String error){if(l==null||!l.started||l.ended)return;l.ended=true;report.event(type,l.asset==null?"":l.asset.optString("id"),l.playId,position(l),duration(l),error);}private void failure(int n,Layer l,String error){l.failed=true;if(n==active){finish(l,"error",error);report.status(l.asset==null?"":l.asset.optString("id"),error);ui.removeCallbacks(next);scheduleNext(3000);}}private void start(Layer l){if(closed||l.started||!l.ready)return;l.started=true;l.playId=UUID.randomUUID().toString();if(l.player!=null)try{l.player.setVolume(1f,1f);if(!paused)l.player.start();}catch(Exception e){failure(active,l,"A vide"+"\u00f3 ind"+"\u00edt"+"\u00e1sa nem siker"+"\u00fclt");return;}report.status(l.asset.optString("id"),"");report.event("start",l.asset.optString("id"),l.playId,0,duration(l),"");if(l.player==null||l.item.optString("videoMode","full").equals("timed"))scheduleNext((long)(Math.max(0.1,l.item.optDouble("duration",10))*1000));if(!moving&&playlist.optBoolean("preload",true))preload();}
 /**
  * With 3 items at index 2, this returns 0 when loop is true (the default) and -1 when it is
  * false.
  */
 private int following(){if(index+1<items.length())return index+1;return playlist.optBoolean("loop",true)?0:-1;}
 /**
  * Does nothing when both direct-video checks hold, so the next item is then prepared only inside
  * advance. The slot is kept if it already holds the wanted index. For a one-item loop it prepares
  * a second copy of item 0.
  */
 private void preload(){if(simpleDirectVideo()&&useDirectVideo())return;int n=following();int other=1-active;if(n>=0&&!closed&&(layers[other]==null||layers[other].itemIndex!=n))prepare(other,n);}
 /**
  * At the end of a non-looping list, the old layer is finished and nothing further is scheduled. A
  * missing, mismatched or failed preload frees the old active slot first, so outgoing is null and
  * the switch takes zero time. The duration is clamped to 0.1–3 s (default 0.6). It is 0 for none,
  * for no outgoing layer, or for simple direct video. Unknown transition names just show the
  * layer, because its alpha was already set to 1. The end listener clears the effects, frees the
  * outgoing slot, preloads, and replays a queued advance.
  */
 private final Runnable next=()->advance("complete");private void advance(String reason){if(closed||items==null)return;if(moving){queuedNext=true;return;}int n=following();Layer old=layers[active];if(n<0){finish(old,reason,"");return;}ui.removeCallbacks(next);finish(old,reason,"");int incoming=1-active;if(old!=null&&old.player!=null)try{old.player.pause();old.player.setVolume(0,0);}catch(Exception ignored){}index=n;active=incoming;Layer in=layers[incoming];if(in==null||in.itemIndex!=n||in.failed){release(1-incoming);prepare(incoming,n);in=layers[incoming];}if(in==null)return;in.view.bringToFront();in.view.setAlpha(1f);if(logo!=null)logo.bringToFront();if(textBox!=null)textBox.bringToFront(); else if(text!=null)text.bringToFront();moving=true;final Layer entering=in,outgoing=layers[1-incoming];String tr=playlist.optString("transition","fade");long duration=tr.equals("none")||outgoing==null||(simpleDirectVideo()&&entering.directVideo!=null)?0:(long)(Math.min(3,Math.max(0.1,playlist.optDouble("transitionDuration",0.6)))*1000);transition=ValueAnimator.ofFloat(0,1).setDuration(duration);transition.addUpdateListener(a->{float p=(float)a.getAnimatedValue();int w=wallWidth(),wallHeight=wallHeight();switch(tr){case "fade":entering.view.setAlpha(p);if(entering.directVideo!=null&&!simpleDirectVideo())entering.directVideo.setAlpha(p);break;case "fade-black":entering.view.setAlpha(Math.max(0,p*2-1));if(outgoing!=null)outgoing.view.setAlpha(Math.max(0,1-p*2));break;case "slide-left":entering.view.setTranslationX(-w*(1-p));break;case "wipe-left":entering.view.setClipBounds(new Rect((int)(w*(1-p)),0,w,wallHeight));break;case "wipe-right":entering.view.setClipBounds(new Rect(0,0,(int)(w*p),wallHeight));break;}});transition.addListener(new AnimatorListenerAdapter(){public void onAnimationEnd(Animator a){if(closed)return;entering.view.setAlpha(1);if(entering.directVideo!=null)entering.directVideo.setAlpha(1);entering.view.setClipBounds(null);entering.view.setTranslationX(0);moving=false;release(1-incoming);if(playlist.optBoolean("preload",true))preload();if(queuedNext){queuedNext=false;ui.post(next);}}});transition.start();if(paused)transition.pause();if(in.ready)start(in);else if(in.failed)failure(active,in,"Tartalom-el"+"\u0151k\u00e9sz\u00edt\u00e9si hiba");}
 /**
  * The logo needs an asset with a key; its bitmap is kept in the tag so clear can recycle it.
  * logoOpacity is a percentage. Position uses top when the name starts with "top" and bottom
  * otherwise, and left when it ends with "left" and right otherwise. Text opacity 80 gives an
  * alpha of round(204) = 204. In custom layouts a textBox carries the background and clips the
  * ticker, while the text inside it stays transparent.
  */
 private void overlays(){JSONObject o=playlist.optJSONObject("overlays");if(o==null)return;JSONObject logoAsset=find(o.optString("logoMediaId"));if(logoAsset!=null&&logoAsset.has("key")){logo=new ImageView(getContext());logo.setScaleType(ImageView.ScaleType.FIT_CENTER);logo.setAlpha((float)o.optDouble("logoOpacity",100)/100f);FrameLayout.LayoutParams p=new FrameLayout.LayoutParams(1,1);String lp=o.optString("logoPosition","top-right");p.gravity=(lp.startsWith("top")?Gravity.TOP:Gravity.BOTTOM)|(lp.endsWith("left")?Gravity.LEFT:Gravity.RIGHT);canvas.addView(logo,p);int g=generation;decoder.execute(()->{Bitmap b=bitmap(files.uri(logoAsset));ui.post(()->{if(closed||generation!=g||logo==null){if(b!=null)b.recycle();return;}logo.setImageBitmap(b);logo.setTag(b);layoutOverlays();});});}String content=o.optString("text");if(!content.isEmpty()){text=new TextView(getContext());text.setText(content);text.setTextColor(color(o.optString("textColor","#ffffff")));int bg=color(o.optString("textBackground","#081321"));text.setBackgroundColor((bg&0x00ffffff)|(Math.round((float)o.optDouble("textOpacity",80)*2.55f)<<24));text.setPadding(custom()?0:12,custom()?0:6,custom()?0:12,custom()?0:6);FrameLayout.LayoutParams p=new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT,"top".equals(o.optString("textPosition","bottom"))?Gravity.TOP:Gravity.BOTTOM);if(o.optString("textMode").equals("ticker")){text.setSingleLine();p.width=WRAP_CONTENT;}if(custom()){textBox=new FrameLayout(getContext());textBox.setClipChildren(true);textBox.setBackground(text.getBackground());text.setBackground(null);textBox.addView(text,new FrameLayout.LayoutParams(o.optString("textMode").equals("ticker")?WRAP_CONTENT:MATCH_PARENT,MATCH_PARENT));canvas.addView(textBox,frameParams(layout().optJSONObject("text")));}else canvas.addView(text,p);}post(this::layoutOverlays);}
 /**
  * Unparseable colors fall back to white instead of throwing.
  */
 private int color(String s){try{return Color.parseColor(s);}catch(Exception e){return Color.WHITE;}}
 /**
  * Layout is posted so that it reads the new size once the view has it.
  */
 @Override protected void onSizeChanged(int w,int h,int ow,int oh){super.onSizeChanged(w,h,ow,oh);post(this::layoutOverlays);}
 /**
  * Needs a measured width. The canvas is updated before the overlays check, but content frames are
  * re-applied only when overlays exist. For a 1920-wide non-custom wall, the logo is 288 px wide
  * at the default 15% with 57 px margins. Text defaults to 4%, which is 76.8 px. In custom mode,
  * text above 2048 px is drawn smaller and scaled back up, so a 4096 px target draws at 2048 with
  * scale 2. The ticker is rebuilt on every layout and runs from the right edge to minus the text
  * width.
  */
 private void layoutOverlays(){if(closed||playlist==null||getWidth()==0)return;updateCanvas();JSONObject o=playlist.optJSONObject("overlays");if(o==null)return;int w=wallWidth(),h=wallHeight();for(Layer layer:layers)if(layer!=null&&layer.content!=null)layer.content.setLayoutParams(frameParams(contentFrame(layer.item)));if(logo!=null){FrameLayout.LayoutParams p;if(custom()){JSONObject target=layout().optJSONObject("logo");p=frameParams(target);logo.setScaleType(imageFit(frameFit(target)));}else{p=(FrameLayout.LayoutParams)logo.getLayoutParams();p.width=Math.max(1,(int)(w*o.optDouble("logoWidth",15)/100));p.height=Math.max(1,(int)(h*.25));int m=(int)(w*.03);int vm=(int)(h*.03);p.setMargins(m,vm,m,vm);}logo.setLayoutParams(p);}if(text!=null){float targetTextSize=(float)(w*o.optDouble("textSize",4)/100),textScale=custom()?Math.max(1,targetTextSize/2048f):1;text.setPivotX(0);text.setPivotY(0);text.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,targetTextSize/textScale);text.setScaleX(textScale);text.setScaleY(textScale);if(custom()&&textBox!=null){FrameLayout.LayoutParams box=frameParams(layout().optJSONObject("text"));textBox.setLayoutParams(box);text.setLayoutParams(new FrameLayout.LayoutParams(o.optString("textMode").equals("ticker")?WRAP_CONTENT:Math.max(1,Math.round(box.width/textScale)),Math.max(1,Math.round(box.height/textScale))));w=box.width;}if(o.optString("textMode").equals("ticker")){if(ticker!=null)ticker.cancel();text.measure(MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED),MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));ticker=ValueAnimator.ofFloat(w,-text.getMeasuredWidth()*textScale).setDuration((long)(o.optDouble("tickerDuration",20)*1000));ticker.setInterpolator(new LinearInterpolator());ticker.setRepeatCount(ValueAnimator.INFINITE);ticker.addUpdateListener(a->text.setTranslationX((float)a.getAnimatedValue()));ticker.start();if(paused)ticker.pause();}}}
 /**
  * Returns an empty object rather than null, so callers can use opt* lookups directly.
  */
 private JSONObject layout(){JSONObject value=playlist==null?null:playlist.optJSONObject("layout");return value==null?new JSONObject():value;}
 /**
  * The custom wall size is clamped to 64–16384 px and defaults to 1920×1080. Without a custom
  * layout the wall follows the view's logical size.
  */
 private boolean custom(){return layout().optBoolean("enabled",false);}private int wallWidth(){return custom()?Math.max(64,Math.min(16384,layout().optInt("width",1920))):logicalWidth();}private int wallHeight(){return custom()?Math.max(64,Math.min(16384,layout().optInt("height",1080))):logicalHeight();}
 /**
  * In custom mode an item's own frame overrides the shared content frame. Outside custom mode it
  * returns null, which means full size.
  */
 private JSONObject contentFrame(JSONObject item){return custom()?(item==null||item.optJSONObject("frame")==null?layout().optJSONObject("content"):item.optJSONObject("frame")):null;}
 /**
  * An absent frame uses the playlist-level fit, and the default is contain. imageFit maps fill to
  * FIT_XY, cover to CENTER_CROP and anything else to FIT_CENTER.
  */
 private String frameFit(JSONObject frame){return (frame==null?playlist:frame).optString("fit","contain");}private ImageView.ScaleType imageFit(String value){return value.equals("fill")?ImageView.ScaleType.FIT_XY:value.equals("cover")?ImageView.ScaleType.CENTER_CROP:ImageView.ScaleType.FIT_CENTER;}
 /**
  * Sizes are clamped to 1..4× the wall and offsets to ±4× the wall, so with a 1920-wide wall a
  * width of 10000 becomes 7680. The top-left gravity makes x and y act as absolute offsets.
  */
 private FrameLayout.LayoutParams frameParams(JSONObject frame){if(!custom()||frame==null)return new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT);int w=wallWidth(),h=wallHeight();FrameLayout.LayoutParams p=new FrameLayout.LayoutParams(Math.max(1,Math.min(w*4,frame.optInt("width",w))),Math.max(1,Math.min(h*4,frame.optInt("height",h))),Gravity.LEFT|Gravity.TOP);p.leftMargin=Math.max(-w*4,Math.min(w*4,frame.optInt("x",0)));p.topMargin=Math.max(-h*4,Math.min(h*4,frame.optInt("y",0)));return p;}
 /**
  * Width and height swap at 90 and 270 so the rotated canvas covers the view. The minimum of 1
  * keeps the divisions in updateCanvas finite.
  */
 private int logicalWidth(){return Math.max(1,rotation==90||rotation==270?getHeight():getWidth());}private int logicalHeight(){return Math.max(1,rotation==90||rotation==270?getWidth():getHeight());}
 /**
  * Take a custom 3840×2160 wall in a 1920×1080 view: the scale is 0.5 on both axes unless
  * outputFit is stretch. The translation of -960, -540 centers the canvas, and the pivot at its
  * middle shrinks it into place. Now take a non-custom view of 1920×1080 at rotation 90: the
  * canvas is 1080×1920, shifted by 420, -420 and rotated about its center to fill the view.
  */
 private void updateCanvas(){if(canvas==null||getWidth()<=0||getHeight()<=0)return;int w=wallWidth(),h=wallHeight();canvas.setLayoutParams(new LayoutParams(w,h));canvas.setPivotX(w/2f);canvas.setPivotY(h/2f);float x=custom()?logicalWidth()/(float)w:1,y=custom()?logicalHeight()/(float)h:1;if(custom()&&!layout().optString("outputFit","contain").equals("stretch")){x=y=Math.min(x,y);}canvas.setScaleX(x);canvas.setScaleY(y);canvas.setRotation(rotation);canvas.setTranslationX((getWidth()-w)/2f);canvas.setTranslationY((getHeight()-h)/2f);appliedRotation=rotation;}
 /**
  * clear finishes the active item as stopped, drops a completion that arrived while paused and
  * invalidates callbacks. setPaused throws when no list is active. Resuming
  * replays a completion that arrived while paused, otherwise re-arms the timer for a failed item's
  * retry and for a started image or timed video; an item still loading arms its own timer when it
  * starts. snapshot checks its states in this order: idle, error, paused, playing, loading.
  * nextItem throws while paused. close also stops the decoder thread.
  */
 private void clear(){closed=true;generation++;ui.removeCallbacksAndMessages(null);if(transition!=null)transition.cancel();if(ticker!=null)ticker.cancel();moving=queuedNext=pendingCompletion=false;finish(layers[active],"stopped","");release(0);release(1);if(logo!=null&&logo.getTag() instanceof Bitmap)((Bitmap)logo.getTag()).recycle();logo=null;text=null;textBox=null;canvas.removeAllViews();} private void scheduleNext(long delay){remainingMs=delay;deadlineMs=SystemClock.elapsedRealtime()+delay;if(!paused)ui.postDelayed(next,delay);} public void setPaused(boolean requested){if(closed||items==null||items.length()==0)throw new IllegalStateException("Nincs akt"+"\u00edv lej"+"\u00e1tsz"+"\u00e1si lista");if(paused==requested)return;if(requested){remainingMs=Math.max(0,deadlineMs-SystemClock.elapsedRealtime());ui.removeCallbacks(next);for(Layer layer:layers)if(layer!=null&&layer.player!=null&&layer.started&&layer.player.isPlaying())layer.player.pause();if(transition!=null&&transition.isRunning())transition.pause();if(ticker!=null&&ticker.isRunning())ticker.pause();paused=true;}else{paused=false;if(transition!=null&&transition.isPaused())transition.resume();if(ticker!=null&&ticker.isPaused())ticker.resume();if(pendingCompletion){pendingCompletion=false;advance("complete");return;}Layer layer=layers[active];if(layer!=null&&layer.player!=null&&layer.started)layer.player.start();if(layer!=null&&(layer.failed||layer.started&&(layer.player==null||layer.item.optString("videoMode","full").equals("timed"))))scheduleNext(remainingMs);}} public void restartList(){if(closed||items==null||items.length()==0)throw new IllegalStateException("Nincs akt"+"\u00edv lej"+"\u00e1tsz"+"\u00e1si lista");clear();closed=false;index=0;active=0;prepare(0,0);overlays();} public JSONObject snapshot(){JSONObject out=new JSONObject();try{Layer l=layers[active];String state=closed||items==null||items.length()==0?"idle":(l!=null&&l.failed)?"error":paused?"paused":(l!=null&&l.ready?"playing":"loading");long duration=0,position=0;if(l!=null&&l.item!=null){duration=(long)(l.item.optDouble("duration",10)*1000);if(l.player!=null&&l.ready){try{duration=l.player.getDuration();position=l.player.getCurrentPosition();}catch(Exception ignored){}}else position=Math.max(0,duration-(paused?remainingMs:Math.max(0,deadlineMs-SystemClock.elapsedRealtime())));}out.put("rotationSupport",true); if(appliedRotation>=0&&!closed)out.put("appliedRotation",appliedRotation); out.put("playingContentVersion",!closed&&l!=null&&l.started&&!l.failed?requestedContentVersion:"").put("playbackState",state).put("positionMs",position).put("durationMs",duration).put("itemIndex",index).put("itemCount",items==null?0:items.length());}catch(Exception ignored){}return out;} public void nextItem(){if(paused)throw new IllegalStateException("El"+"\u0151bb ind"+"\u00edtsd el a sz"+"\u00fcneteltetett list"+"\u00e1t");advance("skipped");} public void close(){clear();decoder.shutdownNow();}
 /**
  * One playback slot. ready means it can start, started means a start was reported, and ended
  * ensures a single end report. itemIndex is -1 until prepare sets it.
  */
 private class Layer{int itemIndex=-1;JSONObject item,asset;FrameLayout view,content;SurfaceView directVideo;Surface surface;MediaPlayer player;Bitmap bitmap;boolean ready,failed,started,ended;String playId="";}}
