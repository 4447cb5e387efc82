/*
 * Shows a dialog that lists string items behind a spinner of keyword filters taken from the items'
 * shared prefixes. The constructor records the items, marks those whose parallel code is 20000 as
 * excluded, and loads the last filter mode and keyword from the GLS2 preferences. show() derives
 * the keywords, fills keywordMatches and unmatchedItems, builds the spinner labels, restores the
 * saved filter and calls populateList. populateList rebuilds the ListView and listIndexMap from
 * those sets, so it needs a prior show() on the same instance.
 */
package app.evverex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.selrovio.evverex.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeSet;

public final class GroupListSelect {

  public static boolean debug = false;

  public final String []items;
  public final int []codes;
  public int selectedIndex; //選択中の項目の items 上の位置
  public final boolean multiSelect;

  public final HashSet selectedItems=new HashSet();
  public final HashSet savedItems=new HashSet(); //checkable時に selectedItems へ復元される
  public final HashSet excludedItems = new HashSet(); //コード20000の項目。キーワード集計から除外

  public final HashMap keywordMatches=new HashMap();
  public final HashSet unmatchedItems=new HashSet();

  public int filterMode; // 0=全て, 3=キーワード, 4=その他
  public String filterKeyword;
  public final int minPrefix=2;
  public final HashMap listIndexMap =new HashMap(); // KEY=listPos,VALUE=items配列の位置

  public boolean checkable;
  public boolean showCounts; //キーワードごとに選択数/合計数を表示する
  public ListView listView;
  public GroupListAdapter listAdapter;
  public String countSuffix;

  /**
   * Constructor.
   * @param items 表示したい選択肢群
   * @param codes 選択肢ごとのコード (20000は除外対象)
   * @param sel 選択中の項目の位置
   */
  public GroupListSelect(Context context, boolean isMulti, String []items, int []codes, int sel) {
        this.items=items;
        this.codes=codes;
        this.selectedIndex = sel;
        this.multiSelect = isMulti;
        // codes is walked by its own length and also indexes items, so items must be at least as
        // long as codes.
        for (int i = 0; i < codes.length; i++) { //除外対象を準備
            if (codes[i] == 20000) {
                excludedItems.add(items[i]);
            }
        }
        
        // A saved mode-3 keyword that no longer matches any offered keyword is handled later in
        // show(), which falls back to mode 0.
        SharedPreferences pref = context.getSharedPreferences("GLS2", Context.MODE_PRIVATE);
        //キーワード絞り込み取得
        filterMode=pref.getInt("p1", 0);
        filterKeyword =pref.getString("p2", "");
  }

  /**
   * グループ一覧ダイアログを表示する
   * @param act
   * @param strictListener isMulti時のOKボタンで使われる
   * @param listener nullでなければチェック可能な一覧となる
   * @param title
   * @param isMulti trueならOK/キャンセルボタンを表示する
   */
  public void show(Activity act, final StatusCallback strictListener, final com.google.android.gms.internal.auth.l_2 listener,
      String title, boolean isMulti) {
        // Debugモード判定
        GroupListSelect.debug = ExternalUtil.isDebuggable(act);

        View vv = act.getLayoutInflater().inflate(R.layout.grouplist, null);
        AlertDialog.Builder bld = new AlertDialog.Builder(act).setView(vv);
        if (!TextUtils.isEmpty(title)) {
            bld.setTitle(title);
            bld.setIcon(R.drawable.ic_folder);
        }
        final AlertDialog ad=bld.show();

        checkable = (listener!=null);
        // A checkable list starts each show() from savedItems and discards any selection left in
        // selectedItems.
        if (checkable) {
            selectedItems.clear();
            selectedItems.addAll(savedItems);
        }

        // ↓本処理
        keywordMatches.clear();
        unmatchedItems.clear();

        if(countSuffix==null) countSuffix=act.getString(R.string.gld_desc_count_end);//初回時に取得

        HashSet matchedItems = new HashSet(); // すでにどれかに登録された項目
        TreeSet<String> keywordTmp = new TreeSet<String>();

        // kwmap is keyed by the newline-joined sorted member set, so prefixes that pick out the
        // same members collapse to one keyword, and within one item the longer prefix is put later
        // and wins. Example: for items Tokyo-A, Tokyo-B and Tokyo-C, the prefixes To through
        // Tokyo- all match the same three items, so that set maps to Tokyo-.
        HashMap<String, String> kwmap=new HashMap<String, String>();
        for(String item:items) {
            final int tlen=item.length();
            // Prefix lengths run from minPrefix up to one less than the item's length, so an item
            // never becomes its own full keyword and items shorter than three characters
            // contribute none.
            for(int gr=minPrefix; gr<tlen; gr++) {
                String s=item.substring(0, gr);
                final TreeSet<String> tmpset=collectMatches(s, items);
                final int grSize = tmpset.size();
                // Only prefixes that match 3 to 30 non-excluded items become keyword candidates.
                if(grSize>=3 && grSize<=30) { 
                    StringBuilder sb1=new StringBuilder();
                    for(String it2:tmpset) {
                        sb1.append("\n");
                        sb1.append(it2);
                    }
                    kwmap.put(sb1.toString(), s);
                }
            }
        }
        //check dupl words
        HashSet<String> strset=new HashSet<String>();
        for(Map.Entry<String,String> ent:kwmap.entrySet()) {
            strset.add(ent.getValue().trim());
        }
        // A keyword is dropped when a strictly shorter candidate is a prefix of it and matches at
        // most 30 items, so nested groups reduce to the broader one.
        for(String kw:strset) {
            final int kwCnt=collectMatches(kw, items).size();
            boolean fReg=true;
            for(String kw2:strset) {
                if(kw.startsWith(kw2) && kw2.length()<kw.length() && collectMatches(kw2, items).size()<=30) {
                    if(debug) debugLog("kw reject L="+kw+",S="+kw2);
                    fReg=false; break;
                }
            }
            if(fReg) {
                // The tab-separated count rides along with the keyword, and the TreeSet orders the
                // spinner entries by keyword text.
                keywordTmp.add(kw + "\t" + kwCnt);
            }
        }

        int ctr=1;
        // Option 0 is the unfiltered view counting every item, options 1 to n are the keywords in
        // sorted order, and the last option is the remainder group.
        final String []opts=new String[keywordTmp.size()+2];
        opts[0]=act.getString(R.string.gld_desc_nofilter) + " (" +items.length + countSuffix;
        for(String sortedText : keywordTmp) { //ソート済
            final String [] tmpa = TextUtils.split(sortedText, "\t");
            if (debug) debugLog("kw="+sortedText);
            final TreeSet<String> gr = collectMatches(tmpa[0], items);
            matchedItems.addAll(gr);
            keywordMatches.put(tmpa[0], gr);
            
            // With showCounts the label reads keyword (selected/total followed by countSuffix,
            // where selected counts only this keyword's members that are in selectedItems.
            if (showCounts) {
                int selCnt = 0;
                for (String it2:gr) {if (selectedItems.contains(it2)) selCnt++;}
                opts[ctr++]=tmpa[0]+" ("+selCnt+"/"+tmpa[1]+countSuffix;
            } else {
                opts[ctr++]=tmpa[0]+" ("+tmpa[1]+countSuffix;
            }
        }

        int unmatchCnt=0;
        // Items outside every kept keyword group form the remainder, and this includes all
        // excluded items because collectMatches never returns them.
        for(String item:items) {
            if(!matchedItems.contains(item)) {
                unmatchCnt++;
                if (selectedItems.contains(item)) {
                    // nothing
                }
                unmatchedItems.add(item);
            }
        }
        if(debug) debugLog(" ->0");
        opts[ctr]=act.getString(R.string.gld_desc_etc)+" ("+unmatchCnt+countSuffix;

        ArrayAdapter<String> aAdapter = new ArrayAdapter<String>(act, android.R.layout.simple_spinner_item, opts);
        aAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner spFilter=(Spinner)vv.findViewById(R.id.spiGrouplistFilter);
        spFilter.setAdapter(aAdapter);

        int filSel=0;
        // Mode 3 survives only if its keyword still produced a group in this run; the reset
        // changes the field in memory only.
        if(filterMode==3) {
            if(!keywordMatches.containsKey(filterKeyword)) filterMode=0;//既に存在しないキーワードなのでクリア
        }

        if (filterMode == 4) {
            filSel=opts.length-1;
        } else if (filterMode != 0 && !TextUtils.isEmpty(filterKeyword)) {
            // Each label is cut at its last ' (' to recover the keyword text; if no label matches,
            // the spinner stays on option 0.
            for(int si=1; si<opts.length-1; si++) {
                final String sgr=opts[si].substring(0, opts[si].lastIndexOf(" ("));
                if(filterKeyword.equals(sgr)) { filSel=si; break; }
            }
        }
        spFilter.setSelection(filSel);

        // The same WidgetSpeedText instance goes to the spinner listener and to populateList.
        WidgetSpeedText wst = new WidgetSpeedText(this, isMulti, strictListener, ad);

        this.listView = (ListView)vv.findViewById(R.id.listGrouplist);
        
        spFilter.setOnItemSelectedListener(new SpinnerSelectionListener(this, spFilter, opts, act, wst));
        ////////////////////////////////////////////
        //ListView指定
        ////////////////////////////////////////////
        String selDisp=opts[spFilter.getSelectedItemPosition()];
        populateList(act, filterMode, selDisp, wst);

        // The footer appears for multi-select and checkable lists. Multi-select hides the All
        // button and sends OK to strictListener, while a checkable single-select list shows All
        // and sends OK to listener.
        vv.findViewById(R.id.llGrouplistFooter).setVisibility( (checkable || isMulti) ? View.VISIBLE : View.GONE);
        if (isMulti) {
            vv.findViewById(R.id.btnGrouplistAll).setVisibility(View.GONE);

            vv.findViewById(R.id.btnGrouplistOk).setOnClickListener(new ActionClickListener(this, strictListener, ad, 1));

            vv.findViewById(R.id.btnGrouplistCancel).setOnClickListener(new DialogDismissListener(ad,0));
        } else if (checkable){
            vv.findViewById(R.id.btnGrouplistAll).setVisibility(View.VISIBLE);
            vv.findViewById(R.id.btnGrouplistAll).setOnClickListener(new androidx.appcompat.app.a_2(4,this));
            vv.findViewById(R.id.btnGrouplistOk).setOnClickListener(new ActionClickListener(this, listener, ad, 2));

            vv.findViewById(R.id.btnGrouplistCancel).setOnClickListener(new DialogDismissListener(ad,1));
        }
  }

  public void populateList(final Activity act, int mode, String selDisp, WidgetSpeedText listener) {
      final HashMap lio =this.listIndexMap;
      ////////////////////////////////////////////
      //List用更新
      ////////////////////////////////////////////
      final HashSet tSet=new HashSet();
      // In mode 3 the keyword is read back from the spinner label, so selDisp must contain the '
      // (' that show() appends.
      if (mode == 3) {
          final String kwTmp=selDisp.substring(0, selDisp.lastIndexOf(" ("));
          if (debug) debugLog("desc="+selDisp+",kw='"+kwTmp+"'");
          tSet.addAll((Collection)keywordMatches.get(kwTmp));
      }

      final ArrayList dlist=new ArrayList();
      lio.clear();
      // Mode 0 lists every item, mode 3 lists the chosen keyword's members, and mode 4 lists the
      // remainder; excluded items are added in every mode except 3. Each kept row stores its items
      // index under its row position in listIndexMap.
      for(int t=0; t<items.length; t++) {
          final String v=items[t];
          if((mode!=3 && excludedItems.contains(v)) ||
                  mode==0 || 
                  (mode==3 && tSet.contains(v)) || 
                  (unmatchedItems.contains(v) && mode==4)) {
              dlist.add(v);
              lio.put(dlist.size()-1, t); //list上の位置 → items の位置のマップ
          }
      }

      int selPos=-1;

      // A checkable list scrolls to the first row whose text is selected; otherwise listIndexMap
      // is searched for the row that holds selectedIndex. selPos stays -1 when nothing matches.
      if (this.checkable) {
          for(int li=0; li<dlist.size(); li++) {
              if(selectedItems.contains(dlist.get(li))) {
                  selPos=li; break;
              }
          }
          this.listAdapter =new GroupListAdapter(this, act, dlist);
      } else {
          for (Object el:lio.entrySet()) {
              final Map.Entry ent=(Map.Entry)el;
              if (((Integer)ent.getValue()).intValue() == this.selectedIndex) {
                  selPos=((Integer)ent.getKey()).intValue();
                  break;
              }
          }
          this.listAdapter =new GroupListAdapter(this, act, dlist, selPos, listener);
      }
      this.listView.setAdapter(this.listAdapter);
      this.listView.setSelection(selPos); //スクロール位置

  }

  public static void debugLog(String n) { if(debug) Log.d("**evverex GroupListSelect", n); }

  /**
   * Returns the non-excluded members that start with keyword, sorted and without duplicates; an
   * empty keyword matches every non-excluded member.
   */
  public TreeSet<String> collectMatches(String keyword, String[] members) {
      final TreeSet<String> tset=new TreeSet<String>();
      for(String it1:members) {
          if(it1.startsWith(keyword) && !excludedItems.contains(it1)) tset.add(it1);
      }
      return tset;
  }

}
