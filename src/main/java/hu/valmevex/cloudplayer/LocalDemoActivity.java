/*
 * A full-screen local demo that plays media chosen through the system document picker, without
 * cloud status reporting. A media pick rebuilds the asset and playlist-item arrays, and the
 * settings dialog changes the transition, preload flag, ticker text and logo. show() combines this
 * state into a manifest of playlist and assets and hands it to a PresentationView, created on
 * demand inside the stage. The player is closed on pause and rebuilt from the kept state on
 * resume, so selections survive a pause.
 */
package hu.valmevex.cloudplayer;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalDemoActivity extends Activity {
  /**
   * assets and items are filled together and linked by the same "local-N" id.
   */
  private PresentationView player; private FrameLayout stage; private TextView status; private JSONArray assets=new JSONArray(); private JSONArray items=new JSONArray();
  private String logoUri="", text="", mode="fade"; private boolean preload=true;
  /**
   * modes and labels are matched by index; the spinner position selects the mode string.
   */
  private final String[] modes={"none","fade","fade-black","wipe-left","wipe-right","slide-left"};
  private final String[] labels={"Azonnali váltás","Áttűnés","Feketébe úsztatás","Wipe balra","Wipe jobbra","Becsúszás balról"};
  @Override public void onCreate(Bundle state){ super.onCreate(state); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
    status=new TextView(this); status.setText("HELYI DEMO · saját média · nincs felhős állapotjelentés"); root.addView(status);
    // Zero height with weight 1 makes the stage fill the space left by the status line and button
    // bar.
    stage=new FrameLayout(this); stage.setBackgroundColor(Color.BLACK); root.addView(stage,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
    LinearLayout bar=new LinearLayout(this); button(bar,"Média",() -> select(1)); button(bar,"Megjelenítés",this::settings); button(bar,"Logó",() -> select(2));
    button(bar,"Következő",() -> { if(player!=null) player.nextItem(); }); button(bar,"Vissza",this::finish); root.addView(bar); setContentView(root); }
  private void button(LinearLayout parent,String label,Runnable action){ Button b=new Button(this); b.setText(label); parent.addView(b,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); b.setOnClickListener(v -> action.run()); }
  /**
   * The request code doubles as the pick type, 1 for media and 2 for logo, and onActivityResult
   * branches on it.
   */
  private void select(int type){ Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType(type==2?"image/*":"*/*");
    if(type==1){ i.putExtra(Intent.EXTRA_MIME_TYPES,new String[]{"image/*","video/*"}); i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true); } i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // If no app handles the picker intent, startActivityForResult throws and the status line
    // explains this instead.
    try{ startActivityForResult(i,type); } catch(Exception e){ status.setText("A boxon nincs Android fájlválasztó. Dokumentumkezelő szükséges."); } }
  @Override protected void onActivityResult(int requestCode,int result,Intent data){ super.onActivityResult(requestCode,result,data); if(result!=RESULT_OK||data==null) return;
    try{ if(requestCode==2){ if(data.getData()!=null) logoUri=data.getData().toString(); show(); return; }
      // A single pick arrives through getData with no ClipData, giving a count of 1; each media
      // pick replaces the previous list entirely.
      if(requestCode!=1) return; assets=new JSONArray(); items=new JSONArray(); int count=data.getClipData()==null?1:data.getClipData().getItemCount();
      // Items that are not images or videos are skipped, but i still advances, so ids can have
      // gaps: three picks with a PDF second yield local-0 and local-2.
      for(int i=0;i<count;i++){ Uri uri=data.getClipData()==null?data.getData():data.getClipData().getItemAt(i).getUri(); if(uri==null)continue; String mime=getContentResolver().getType(uri); if(mime==null||(!mime.startsWith("image/")&&!mime.startsWith("video/")))continue;
        // Falls back to a numbered label when the provider gives no display name.
        String name="Tartalom "+(i+1); try(Cursor c=getContentResolver().query(uri,new String[]{"_display_name"},null,null,null)){ if(c!=null&&c.moveToFirst())name=c.getString(0); }catch(Exception ignored){}
        String id="local-"+i; assets.put(new JSONObject().put("id",id).put("name",name).put("type",mime).put("key","local").put("source",uri.toString()));
        items.put(new JSONObject().put("id",id).put("mediaId",id).put("duration",10).put("videoMode","full")); }
      show(); } catch(Exception e){ status.setText("A média nem olvasható."); } }
  private void settings(){ LinearLayout panel=new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL); panel.setPadding(25,15,25,15);
    Spinner transition=new Spinner(this); transition.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,labels)); for(int i=0;i<modes.length;i++) if(modes[i].equals(mode)) transition.setSelection(i); panel.addView(transition);
    CheckBox prepare=new CheckBox(this); prepare.setText("Következő tartalom előkészítése"); prepare.setChecked(preload); panel.addView(prepare);
    EditText textInput=new EditText(this); textInput.setHint("Kézi futószöveg (üresen kikapcsolva)"); textInput.setText(text); panel.addView(textInput);
    CheckBox removeLogo=new CheckBox(this); removeLogo.setText("Logó eltávolítása"); panel.addView(removeLogo);
    new AlertDialog.Builder(this).setTitle("Helyi megjelenítés · DEMO").setView(panel).setPositiveButton("Alkalmaz",(dialog,which)->{ mode=modes[transition.getSelectedItemPosition()]; preload=prepare.isChecked(); text=textInput.getText().toString(); if(removeLogo.isChecked())logoUri=""; show(); }).setNegativeButton("Mégse",null).show(); }
  /**
   * Does nothing until at least one media item exists; assets is copied through a string round
   * trip so the logo entry added below never reaches the stored list.
   */
  private void show(){ if(stage==null||items.length()==0)return; try{ JSONArray assetCopy=new JSONArray(assets.toString()); JSONObject overlays=new JSONObject().put("text",text).put("textMode","ticker").put("textPosition","bottom").put("textSize",4).put("textColor","#ffffff").put("textBackground","#081321").put("textOpacity",80).put("tickerDuration",20);
      if(!logoUri.isEmpty()){ assetCopy.put(new JSONObject().put("id","logo").put("type","image/png").put("key","local").put("source",logoUri)); overlays.put("logoMediaId","logo").put("logoPosition","top-right").put("logoWidth",15).put("logoOpacity",100); }
      JSONObject playlist=new JSONObject().put("id","local-demo").put("items",items).put("loop",true).put("fit","contain").put("preload",preload).put("transition",mode).put("transitionDuration",.6).put("overlays",overlays);
      // The player is created once; its resolver turns each asset's source string into a Uri, and
      // its callback shows either the given detail or a default line with the id.
      if(player==null){ player=new PresentationView(this,item->Uri.parse(item.optString("source")),(id,detail)->status.setText("HELYI DEMO · "+(detail.isEmpty()?"fotó 10 mp / teljes videó · "+id:detail))); stage.removeAllViews(); stage.addView(player,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT)); }
      player.setManifest(new JSONObject().put("playlist",playlist).put("assets",assetCopy)); } catch(Exception e){ status.setText("Lejátszási konfigurációs hiba."); } }
  /**
   * Nulling the player here lets onResume's show() build a fresh one.
   */
  @Override protected void onPause(){ super.onPause(); if(player!=null){ player.close(); player=null; } }
  @Override protected void onResume(){ super.onResume(); show(); } @Override protected void onDestroy(){ super.onDestroy(); if(player!=null)player.close(); }
}
