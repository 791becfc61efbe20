/*
 * Supplies emotion packages to a grid whose cell count is padded to whole rows, three per row in
 * landscape and two in portrait, with padding cells left invisible. Each cell's EmotionPackageView
 * is bound to its package and the shared cover loader, plus an optional state looked up by package
 * id. setEmotionStates replaces that map and moves packages with state 0 to the front. Lookups by
 * id use indexOf with a probe package that has only its id set.
 */
package com.quararex.youni.modules;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.emotion.EmotionCoverLoader;
import com.quararex.youni.emotion.EmotionPackage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class EmotionPackageAdapter extends BaseAdapter {
    private ArrayList<EmotionPackage> packages;
    private LayoutInflater inflater;
    private EmotionCoverLoader imageLoader;
    
    /**
     * Package id to state. bindHolder calls setState only for ids present in this map.
     */
    private HashMap<String, Integer> emotionStates = new HashMap<String, Integer>();
    
    public final class EmotionPackageHolder {
        public EmotionPackageView packageView;
        
        public EmotionPackageHolder(final View v) {
            this.packageView = (EmotionPackageView) v.findViewById(R.id.item_emotion_package);
        }
    }
    
    public EmotionPackageAdapter(final Context context, final ArrayList<EmotionPackage> packages) {
        this.packages = packages;
        this.inflater = LayoutInflater.from(context);
        this.imageLoader = new EmotionCoverLoader();
    }

    @Override
    public final int getCount() {
        // Pads the count to a whole row, e.g. 7 packages give 8 in portrait and 9 in landscape,
        // while 6 give 6 in both.
        int n = 0;
        final int orientation = AppContext.getInstance().getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            final int m = packages.size() % 3;
            n = m == 0 ? packages.size() : packages.size() + 3 - m;
        } else {
            final int m = packages.size() % 2;
            n = m == 0 ? packages.size() : packages.size() + 2 - m;
        }
        return n;
    }
    
    public final int getPackageCount() {
    	return packages.size();
    }

    @Override
    public final Object getItem(final int position) {
        return this.packages.get(position);
    }

    @Override
    public final long getItemId(final int position) {
        return 0;
    }

    @Override
    public final View getView(final int position, View convertView, final ViewGroup parent) {
        // Recycled views carry their holder as the tag set when they were inflated below.
        if (convertView != null) {
            final EmotionPackageHolder holder = (EmotionPackageHolder) convertView.getTag();
            bindHolder(position, holder);
        } else {
            convertView = inflater.inflate(R.layout.item_grid_emotion_package, parent, false);
            final EmotionPackageHolder holder = new EmotionPackageHolder(convertView);
            convertView.setTag(holder);
            bindHolder(position, holder);
        }
        
        return convertView;
    }
    
    /**
     * Returns null for a null id or when no package matches the probe.
     */
    public final EmotionPackage findPackage(final String packageId) {
        EmotionPackage ret = null;
        if (packageId != null) {
            EmotionPackage ep = new EmotionPackage(null);
            ep.id = packageId;
            final int index = this.packages.indexOf(ep);
            if (index >= 0) {
                ret = this.packages.get(index);
            }
        }
        return ret;
    }
    
    private void bindHolder(final int position, final EmotionPackageHolder holder) {
        // Positions past the last package are padding. INVISIBLE keeps the cell's space so the
        // grid stays aligned.
        if (position > this.packages.size() - 1) {
            holder.packageView.setVisibility(View.INVISIBLE);
        } else {
            holder.packageView.setVisibility(View.VISIBLE);
            final EmotionPackage ep = this.packages.get(position);
            holder.packageView.bind(ep, imageLoader);
            if (emotionStates.containsKey(ep.id)) {
                holder.packageView.setState(emotionStates.get(ep.id));
            }
        }
    }
    
    public final void setPackages(final ArrayList<EmotionPackage> packages) {
        this.packages = packages;
    }
    
    public final void setEmotionStates(final HashMap<String, Integer> emotionStates) {
        // The map is stored as given, so setEmotionState and removeEmotionState also change the
        // caller's map.
        this.emotionStates = emotionStates;
        if (this.packages != null) {
            // Example: packages [A,B,C] with states {C:0} become [C,A,B]. The others keep their
            // order, and several state-0 packages come in HashMap iteration order, which is not
            // defined.
            final Iterator<Map.Entry<String, Integer>> iter = this.emotionStates.entrySet().iterator();
            final ArrayList<EmotionPackage> newPackages = new ArrayList<EmotionPackage>();
            // 状态为0的表情包排到列表最前面
            while (iter.hasNext()) {
                final Map.Entry<String, Integer> entry = iter.next();
                switch (entry.getValue()) {
                case 0:
                	final String key = entry.getKey();
                	final EmotionPackage ep = new EmotionPackage(null);
                	ep.id = key;
                	final int index = this.packages.indexOf(ep);
                	if (index >= 0) {
                		newPackages.add(this.packages.get(index));
                		this.packages.remove(index);
                	}
                    break;

                default:
                    break;
                }
            }
            newPackages.addAll(this.packages);
            this.packages = newPackages;
        }
        
    }
    
    public final void setEmotionState(final String packageId, final int state) {
        // The given state is stored for the package.
        emotionStates.put(packageId, state);
    }
    
    public final void removeEmotionState(final String packageId) {
        emotionStates.remove(packageId);
    }
    
    public final void updatePackage(final EmotionPackage ep) {
        final int index = this.packages.indexOf(ep);
        if (index >= 0) {
            this.packages.set(index, ep);
        }
    }
    
}
