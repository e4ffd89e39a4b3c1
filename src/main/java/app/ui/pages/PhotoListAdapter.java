/*
 * Feeds the gallery page's list with photo rows. items mirrors host.gallery.getPhotos() and is
 * refilled on each notifyDataSetInvalidated. getView reuses a PhotoView already tracked in
 * host.cells for the photo, or the recycled view's cell in edit mode, prunes stale entries from
 * host.cells and binds the photo into the row. When a refill changes the photo count, every row is
 * measured on the UI thread and the list's height is set to their sum so it shows all rows at
 * once.
 */
package app.ui.pages;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

import app.model.Photo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PhotoListAdapter extends BaseAdapter {
    public final List<Photo> items = new ArrayList<>();
            public final GalleryPage host;
            public PhotoListAdapter(GalleryPage host) {
                this.host = host;
            }

            @Override
            public int getCount() {
                return this.items.size();
            }

            @Override
            public Object getItem(int position) {
                // No item objects or ids are exposed; rows are looked up by position in items.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0L;
            }

            @Override
            @SuppressLint("InflateParams")
            public View getView(int position, View view, ViewGroup parent) {
                Photo photo = this.items.get(position);
                PhotoView photoView = null;
                // In edit mode a detached recycled row is reused only when its tag is a PhotoView
                // whose root is that very view.
                if (this.host.editing && view != null && view.getParent() == null) {
                    photoView = view.getTag() instanceof PhotoView && ((PhotoView)view.getTag()).root == view ? (PhotoView)view.getTag() : null;
                    if (photoView != null) {
                        PhotoView current = host.findCell(photo);
                        // If another cell is already tracked for this photo, that cell takes the
                        // recycled cell's album and is flagged to rebind.
                        if (current != null && photoView != current) {
                            current.album = photoView.album;
                            current.needsRebind = true;
                        }
                    }
                }

                // Otherwise the cell already tracked for this photo is reused, if there is one.
                if (photoView == null) {
                    photoView = host.findCell(photo);
                }

                View root = photoView == null ? null : photoView.root;
                // A missing cell or root is created fresh; the layout is inflated without a
                // parent, which the lint suppression covers.
                if (photoView == null) {
                    photoView = new PhotoView(Casa.instance);
                }
                if (root == null) {
                    root = Casa.instance.getLayoutInflater().inflate(R.layout.photo, null);
                }

                // Tracked cells are dropped when their root is gone, no longer tagged with them,
                // shares this root or photo, or is the chosen cell itself, so the chosen cell is
                // added back exactly once below.
                ArrayList<PhotoView> stale = new ArrayList<>();
                for (PhotoView other : host.cells) {
                    if (other.root == null || other.root.getTag() != other || other == photoView || other.root == root || other.album == photo) {
                        stale.add(other);
                    }
                }

                host.cells.removeAll(stale);
                photoView.bind(photo, (ViewGroup)root, parent, this.host, this.host.editing, null);
                host.cells.add(photoView);
                return root;
            }

            @Override
            public void notifyDataSetInvalidated() {
                super.notifyDataSetInvalidated();
                this.notifyDataSetChanged();
                // The old count is kept so the height pass runs only when the number of photos
                // changes.
                int oldSize = this.items.size();
                this.items.clear();
                this.items.addAll(host.gallery.getPhotos());
                super.notifyDataSetInvalidated();
                this.notifyDataSetChanged();
                if (items.size() != oldSize) {
                    (new Thread(new Runnable() {
                        public boolean posted;

                        @Override
                        public void run() {
                            if (this.posted) {
                                GalleryPage page = host;
                                ListView listView = page.gridView;
                                Objects.requireNonNull(page);
                                if (listView != null) {
                                    ListAdapter adapter = listView.getAdapter();
                                    if (adapter != null) {
                                        int paddingTop = listView.getPaddingTop();
                                        // The total starts from the list's top and bottom padding
                                        // and grows by each row's height.
                                        int height = listView.getPaddingBottom() + paddingTop;
                                        int count = adapter.getCount();

                                        for (int i = 0; i < count; i++) {
                                            ListAdapter itemAdapter = listView.getAdapter();
                                            int itemHeight;
                                            if (itemAdapter == null) {
                                                itemHeight = 0;
                                            } else {
                                                Casa activity = Casa.instance;
                                                // Available width is the screen width less the
                                                // list's start and end padding.
                                                int availableWidth = activity.getResources().getDisplayMetrics().widthPixels - listView.getPaddingEnd() - listView.getPaddingStart();
                                                // Each row is built through the adapter's getView
                                                // with no recycled view, which also rebinds and
                                                // re-tracks its cell in host.cells, then measured
                                                // with unspecified constraints.
                                                View itemView = itemAdapter.getView(i, null, listView);
                                                itemView.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
                                                int measuredWidth = itemView.getMeasuredWidth();
                                                // Example: available 900, measured width 1200,
                                                // height 700 and label 100: the 600 image part
                                                // scales by 900/1200 to 450, so the row counts as
                                                // 550.
                                                if (measuredWidth > availableWidth) {
                                                    // Scale the image part down to the available width, the label keeps its height
                                                    int labelHeight = itemView.findViewById(R.id.photo_label).getMeasuredHeight();
                                                    double imageHeight = itemView.getMeasuredHeight() - labelHeight;
                                                    double width = availableWidth;
                                                    double fullWidth = measuredWidth;
                                                    itemHeight = labelHeight + (int) Math.round(width / fullWidth * imageHeight);
                                                } else {
                                                    itemHeight = itemView.getMeasuredHeight();
                                                }
                                            }

                                            height += itemHeight;
                                            // Dividers sit only between rows: three rows of 550
                                            // with divider 2 and padding 10+10 give
                                            // 20+1650+4=1674.
                                            if (i < count - 1) {
                                                height += page.dividerHeight;
                                            }
                                        }

                                        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
                                        // The list is fixed to the summed height and made visible
                                        // if it was hidden.
                                        layoutParams.height = height;
                                        listView.setLayoutParams(layoutParams);
                                        if (listView.getVisibility() != View.VISIBLE) {
                                            listView.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            } else {
                                this.posted = true;
                                Objects.requireNonNull(host);
                                Casa.instance.runOnUiThread(this);
                            }

                        }
                    })).start();
                }
            }
        }
