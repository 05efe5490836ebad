/*
 * A device group as the cloud stores it: id, name, icon, the parent group's id (-1 when unset, and
 * then not sent) and the dids of its devices.
 */
package com.ixritec.machtalk.bean.export;

import java.util.List;

public class Group {
    private int id;
    private String name;
    private String icon;
    private int pid = -1;
    private List<String> dids;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public List<String> getDids() {
        return dids;
    }

    public void setDids(List<String> dids) {
        this.dids = dids;
    }
}
