package fensatec.android.mucluc;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import fensatec.android.cache.Cache;
import fensatec.android.database.Database;
import fensatec.android.objects.AnPhamSapBao;
import fensatec.android.objects.Section;
import fensatec.android.objects.TOC;
import fensatec.android.utils.MyUtils;

import java.util.ArrayList;

import sapbao.android.forbes.R;

/**
 * Shows one publication's table of contents as sections, each with its articles. Tapping an
 * article broadcasts its page to the reader and closes this screen.
 */
public class MucLucActivity extends Activity {
    /**
     * De hien thi ra danh sach thu muc va cac bai viet
     */
    ExpandableListView list;
    /**
     * De chua thu muc
     */
    ArrayList<Section> groups = new ArrayList<Section>();
    /**
     * chua cac bai viet thuoc tung~ thu muc
     */
    ArrayList<ArrayList<TOC>> childrend = new ArrayList<ArrayList<TOC>>();
    /**
     * chua cac bai viet tuong ung voi tung thu muc
     */
    ArrayList<TOC> child;
    MyExpandableListAdapter adapter;
    Database db;
    ArrayList<TOC> listToc;
    String tenAnPham = "";
    private ImageView btnBack;
    private LinearLayout bottom;
    private SharedPreferences sp;
    /**
     * ma ap phamm
     */
    int maAnPham;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listexpand);
        list = (ExpandableListView) findViewById(R.id.listExpand);
        btnBack = (ImageView) findViewById(R.id.imageBackMucLuc);
        bottom = (LinearLayout) findViewById(R.id.linearBottom);
        sp = getSharedPreferences("MyFileRef", MODE_PRIVATE);
        // an thanh duoi theo loai man hinh
        if ((sp.getInt("typeScreen", 0) == 2 || sp.getInt("typeScreen", 0) == 1)
                && bottom != null) {
            bottom.setVisibility(View.GONE);
        }
        db = Database.getInstance(this);
        Bundle b = getIntent().getExtras();
        // bundle khong null thi
        if (b != null) {
            maAnPham = b.getInt("MAANPHAM");
            AnPhamSapBao ap = db.getAnPham_Sapbao_Save(maAnPham, sp.getInt("userID", 0));
            // neu an pham khong null thi
            if (ap != null) {
                tenAnPham = ap.getTenAnPham();
            }
        }
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // su kien click vao bai viet trong danh sach
        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                    int childPosition, long id) {
                int vitri = -1;
                // id is the value from the adapter's getChildId, which is the TOC id, not the row
                // position. That is why it can be passed straight to getTOC.
                TOC toc = db.getTOC((int) id, sp.getInt("userID", 0));// lay TOC theo id
                if (toc != null)
                    vitri = toc.getPageNumber();
                // neu trang jo lon hon 0 thi
                if (vitri >= 0) {
                    Intent intent = new Intent("thumb_to_swipe");
                    // Page numbers are sent zero-based, so page 5 is sent as 4.
                    intent.putExtra("vitri", vitri - 1);
                    intent.putExtra("fromSearch", true);
                    sendBroadcast(intent);
                    finish();
                }
                return false;
            }
        });
        // The adapter must be set before expandGroup. If initData throws, the error is only
        // printed and the list stays empty.
        try {
            initData();
            list.setAdapter(adapter);
            // mo rong tat ca cac thu muc
            for (int i = 0; i < groups.size(); i++) {
                list.expandGroup(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean checkInternetConnection() {
        return MyUtils.checkInternetConnection(getApplicationContext());
    }

    // lấy dữ liệu mục lục khi có internet
    private void initDataOnline() {
        if (checkInternetConnection()) {
            // lay ra danh sach tu cache
            listToc = Cache.getListToc();
            if (listToc.size() > 0) {
                // lay ra section
                for (TOC toc : listToc) {
                    int sectionId = toc.getSectionID();
                    String sectionName = toc.getSectionName();

                    Section section = new Section();
                    section.setSectionId(sectionId);
                    section.setSectionName(sectionName);
                    // Sections are compared by sectionId only, so a repeated id with a different
                    // name keeps the first name.
                    if (!isContain(section, groups)) {
                        groups.add(section);
                    }
                }
                // lay ra children
                if (groups.size() > 0) {

                    // children is rebuilt so that its index i holds the TOCs of groups.get(i), in
                    // cache order.
                    childrend = new ArrayList<ArrayList<TOC>>();
                    for (Section s : groups) {
                        child = new ArrayList<TOC>();
                        for (TOC toc : listToc) {
                            if (toc.getSectionID() == s.getSectionId()) {
                                child.add(toc);
                            }
                        }
                        childrend.add(child);
                    }
                }
                // khoi tao apdater
                if (childrend.size() > 0) {
                    adapter = new MyExpandableListAdapter(getApplicationContext(), groups, childrend);
                }
            }
        }
    }

    // kiem tra section co trong danh sach khong
    private boolean isContain(Section section, ArrayList<Section> groups) {
        boolean b = false;
        for (Section s : groups) {
            if (section.getSectionId() == s.getSectionId()) {
                b = true;
                break;
            }
        }
        return b;
    }

    // khoi tao du lieu
    private void initData() {
        // Loads sections and their TOCs from the database for this publication and the saved user
        // id. 0 is the default when no user is saved.
        groups = db.getListSection(maAnPham, sp.getInt("userID", 0));
        if (groups.size() > 0) {
            childrend = new ArrayList<ArrayList<TOC>>();
            // lay ra children
            for (Section section : groups) {
                // lay cac bai viet cua thu muc
                child = db.getListTOC(section.getSectionId(), maAnPham, sp.getInt("userID", 0));
                // Only non-empty article lists are added to childrend.
                if (child.size() > 0) {
                    childrend.add(child);
                }
            }
            adapter = new MyExpandableListAdapter(getApplicationContext(), groups, childrend);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        System.gc();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.gc();
    }

}
