package com.sollaren.customappbuilder.models;

import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Date;

/**
 * Both lists start empty, so findModule and the presence checks can iterate a new instance without
 * null checks.
 */
public class ModuleList {

    private ArrayList<Module> Modules;

    public ModuleList() {
        Modules = new ArrayList<Module>();
        DeletedModuleIds = new ArrayList<Long>();
    }

    public static ModuleList fromJson(String json) {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Date.class, new ISODateTypeAdapter());
        return builder.create().fromJson(json, ModuleList.class);
    }

    private ArrayList<Long> DeletedModuleIds;

    /**
     * Only Modules takes part, compared in list order; DeletedModuleIds is ignored. Two null lists
     * are equal, but one null list makes them unequal.
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (!(o instanceof ModuleList)) return false;
        ModuleList o2 = (ModuleList) o;
        if ((this.Modules == null) && (o2.Modules == null)) {
            return true;
        }
        else {
            if ((this.Modules != null) && (o2.Modules != null)) {
                if (this.Modules.size() != o2.Modules.size()) {
                    return false;
                }
                else {
                    result = true;
                    int count = this.Modules.size();
                    for (int i = 0; i < count; i++) {
                        if (!this.Modules.get(i).equals(o2.Modules.get(i))) {
                            return false;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the first module with this company module id, or null when none matches.
     */
    public Module findModule(long companyModuleId) {
        for (Module module : Modules) {
            if (module.getCompanyModuleId() == companyModuleId) {
                return module;
            }
        }
        return null;
    }

    public ArrayList<Module> getModules() {
        return Modules;
    }

    /**
     * Each presence check returns true as soon as one module has that type, and false for an empty
     * list.
     */
    public boolean isDispatchingModulePresent() {
        for (Module module : Modules) {
            if (module.getType() == ModuleType.Dispatching) {
                return true;
            }
        }
        return false;
    }

    public boolean isFormRoutingModulePresent() {
        for (Module module : Modules) {
            if (module.getType() == ModuleType.FormRouting) {
                return true;
            }
        }
        return false;
    }

    public boolean isMessagingModulePresent() {
        for (Module module : Modules) {
            if (module.getType() == ModuleType.Messaging) {
                return true;
            }
        }
        return false;
    }

    public boolean isTimekeepingModulePresent() {
        for (Module module : Modules) {
            if (module.getType() == ModuleType.TimeKeeping) {
                return true;
            }
        }
        return false;
    }
}
