/*
 * Abstract model adding a public byUser string and abstract string id accessors, passing JSON
 * construction through to AbsModel.
 */
package com.obtazo.library.abs;

import org.json.JSONObject;

public abstract class AbsDBModel extends AbsModel {
    public String byUser;
    public AbsDBModel() {
        super();
    }
    public AbsDBModel(JSONObject jsonObj) {
        super(jsonObj);
    }

    public abstract String getId();

    public abstract void setId(String id);
}
