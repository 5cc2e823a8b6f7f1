// Stand-in for the Google Play services maps SDK (com.google.android.gms.maps.model): the common
// part of the objects a GoogleMap holds (markers, shapes, tile overlays). The real objects are
// handles into the Play services renderer; these keep their values and redraw the stand-in map.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;

public abstract class MapObject {

    private final List<? extends MapObject> owner;
    private final View view;
    private Object tag;

    protected MapObject(List<? extends MapObject> owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    public void remove() {
        owner.remove(this);
        changed();
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    protected void changed() {
        view.postInvalidate();
    }
}
