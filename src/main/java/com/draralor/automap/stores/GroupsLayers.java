/*
 * Keeps layer groups taken from the layers response and finds layers by id or by selection across
 * all groups. A failed fetch is remembered in a flag, and complete uses it to leave the store not
 * ready.
 */
package com.draralor.automap.stores;

import android.content.Context;

import com.draralor.automap.models.Token;
import com.draralor.automap.models.layers.GroupLayer;
import com.draralor.automap.models.layers.Layer;
import com.draralor.automap.models.storeModels.GroupLayers;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;

import java.util.ArrayList;
import java.util.List;

public class GroupsLayers extends Store<GroupLayers> {

    /**
     * Set by each fetch and read by the next complete.
     */
    private boolean hasFetchError = false;

	protected GroupsLayers(Context context) {
		super(context);
	}

	@Override
	public void fetch() {
		try {
			final Token token = TokenManager.getToken();
            // Reset before the call so an error from an earlier fetch does not carry over.
            hasFetchError = false;
			this._list = Api.getService().getLayers(token.getValue()).getGroups();
		} catch (Exception e) {
            hasFetchError = true;
            e.printStackTrace();
		}
	}

    @Override
    public void complete() {
        // Super first, so the latch is released and the listener fires even on error; ready is
        // then set back to false, so getReady reports false.
        super.complete();
        if (hasFetchError) {
            setReady(false);
        }
    }

    public GroupLayers getGroupLayersById(String groupId) {
		for (GroupLayers groupLayers : this._list) {
			// The string id is parsed with Long.valueOf, so a non-numeric id throws
			// NumberFormatException.
			if (groupLayers.getId().equals(Long.valueOf(groupId))) {
				return groupLayers;
			}
		}
		return null;
	}

	/**
	 * Returns the first matching layer across all groups, or null.
	 */
	public Layer getLayerById(Long layerId) {
		for (GroupLayers groupLayers : this._list) {
			for (GroupLayer groupLayer : groupLayers.getGroupLayers()) {
				Layer layer = groupLayer.getLayer();
				if (layer.getId().equals(layerId)) {
					return layer;
				}
			}
		}
		return null;
	}

	public List<Layer> getSelectedLayers() {
		List<Layer> layers = new ArrayList<Layer>();
		for (GroupLayers groupLayers : this._list) {
			for (GroupLayer groupLayer : groupLayers.getGroupLayers()) {
				Layer layer = groupLayer.getLayer();
				if (layer.isSelected()) {
					layers.add(layer);
				}
			}
		}
		return layers;
	}

	public void setAllLayersUnselected() {
		// Guards the case where the list was set to null.
		if (_list == null) {
			return;
		}
		for (GroupLayers groupLayers : this._list) {
			for (GroupLayer groupLayer : groupLayers.getGroupLayers()) {
				Layer layer = groupLayer.getLayer();
				layer.setSelected(false);
			}
		}
	}
}
