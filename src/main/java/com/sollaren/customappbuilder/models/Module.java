package com.sollaren.customappbuilder.models;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializable module model. Its equals compares every field, including the update flags and
 * IconUri.
 */
public class Module extends BaseModel implements Serializable {

    /**
     * These markers are searched for as substrings inside Description by usesDriverPunch and
     * usesDriverHelperPunch.
     */
    private static final String DRIVER_PUNCH_KEY = "#*#*DRIVER PUNCH*#*#";
    private static final String HELPER_PUNCH_KEY = "#*#*HELPER PUNCH*#*#";

    /**
     * Changing this makes Module instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private long CompanyModuleId, ModuleId;
    private int Position;

    private Date ModifiedDate;
    private String[] LangPacks;
    private String DefaultLangPack;
    private String Name;
    private String Description;
    private String SmallIconUrl;
    private String MediumIconUrl;
    private String LargeIconUrl;
    private String SvgIcon;
    private ModuleType Type;
    private String Version;
    /**
     * Both update flags start true, so a new Module counts as needing module and icon updates
     * until they are cleared.
     */
    private boolean NeedsModuleUpdate = true;
    private boolean NeedsIconUpdate = true;
    /**
     * IconUri starts as "" rather than null, and equals treats "" and null as different.
     */
    private String IconUri = "";


    @Override
    public int hashCode() {
        int result = (int) (this.CompanyModuleId ^ (this.CompanyModuleId >>> 32));
        result = 31 * result + (int) (this.ModuleId ^ (this.ModuleId >>> 32));
        result = 31 * result + this.Position;
        return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Module)) {
            return false;
        }
        Module o2 = (Module) o;
        boolean result = false;

        // LangPacks is checked first. Null matches only null, and an empty array differs from
        // null. Elements compare by position, so {"en","es"} and {"es","en"} are unequal.
        if ((this.LangPacks != null) || (o2.LangPacks != null)) {
            if ((this.LangPacks == null) || (o2.LangPacks == null)) {
                return false;
            }
            else {
                if (this.LangPacks.length != o2.LangPacks.length) {
                    return false;
                }
                else {
                    int count = this.LangPacks.length;
                    for (int i = 0; i < count; i++) {
                        if (!this.LangPacks[i].equals(o2.LangPacks[i])) {
                            return false;
                        }
                    }
                }
            }
        }

        // Each remaining reference field matches when both sides are null or both are equal. A
        // null on only one side makes the modules unequal.
        if ((this.CompanyModuleId == o2.CompanyModuleId) && (this.ModuleId == o2.ModuleId) && (this.Position == o2.Position) &&
                ((((this.Name != null) && (o2.Name != null)) && ((this.Name.equals(o2.Name)))) || ((this.Name == null) && (o2.Name == null))) &&
                ((((this.Description != null) && (o2.Description != null)) && ((this.Description.equals(o2.Description)))) || ((this.Description == null) && (o2.Description == null))) &&
                ((((this.SmallIconUrl != null) && (o2.SmallIconUrl != null)) && ((this.SmallIconUrl.equals(o2.SmallIconUrl)))) || ((this.SmallIconUrl == null) && (o2.SmallIconUrl == null))) &&
                ((((this.MediumIconUrl != null) && (o2.MediumIconUrl != null)) && ((this.MediumIconUrl.equals(o2.MediumIconUrl)))) || ((this.MediumIconUrl == null) && (o2.MediumIconUrl == null))) &&
                ((((this.LargeIconUrl != null) && (o2.LargeIconUrl != null)) && ((this.LargeIconUrl.equals(o2.LargeIconUrl)))) || ((this.LargeIconUrl == null) && (o2.LargeIconUrl == null))) &&
                ((((this.SvgIcon != null) && (o2.SvgIcon != null)) && ((this.SvgIcon.equals(o2.SvgIcon)))) || ((this.SvgIcon == null) && (o2.SvgIcon == null))) &&
                ((((this.Type != null) && (o2.Type != null)) && ((this.Type.equals(o2.Type)))) || ((this.Type == null) && (o2.Type == null))) &&
                ((((this.Version != null) && (o2.Version != null)) && ((this.Version.equals(o2.Version)))) || ((this.Version == null) && (o2.Version == null))) &&
                ((((this.ModifiedDate != null) && (o2.ModifiedDate != null)) && ((this.ModifiedDate.equals(o2.ModifiedDate)))) || ((this.ModifiedDate == null) && (o2.ModifiedDate == null))) &&
                (this.NeedsModuleUpdate == o2.NeedsModuleUpdate) && (this.NeedsIconUpdate == o2.NeedsIconUpdate) &&
                ((((this.IconUri != null) && (o2.IconUri != null)) && ((this.IconUri.equals(o2.IconUri)))) || ((this.IconUri == null) && (o2.IconUri == null))) &&
                ((((this.DefaultLangPack != null) && (o2.DefaultLangPack != null)) && ((this.DefaultLangPack.equals(o2.DefaultLangPack)))) || ((this.DefaultLangPack == null) && (o2.DefaultLangPack == null)))) {
            result = true;
        }
        return result;
    }

    public long getCompanyModuleId() {
        return this.CompanyModuleId;
    }

    public String getDefaultLangPack() {
        return this.DefaultLangPack;
    }

    public String getDescription() {
        return this.Description;
    }

    public String getIconUri() {
        return IconUri;
    }

    public String[] getLangPacks() {
        return this.LangPacks;
    }

    public String getLargeIconUrl() {
        return this.LargeIconUrl;
    }

    public String getMediumIconUrl() {
        return this.MediumIconUrl;
    }

    public Date getModifiedDate() {
        return ModifiedDate;
    }

    public long getModuleId() {
        return ModuleId;
    }

    public String getName() {
        return this.Name;
    }

    public int getPosition() {
        return Position;
    }

    public String getSmallIconUrl() {
        return this.SmallIconUrl;
    }

    public String getSvgIcon() {
        return this.SvgIcon;
    }

    public ModuleType getType() {
        return this.Type;
    }

    public String getVersion() {
        return this.Version;
    }

    /**
     * Needs an exact, case-sensitive match. A null LangPacks array gives false.
     */
    public boolean isLanguagePackAvailable(String LangPackName) {
        if (this.LangPacks != null) {
            for (String s : this.LangPacks) {
                if (s.equals(LangPackName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isNeedsIconUpdate() {
        return this.NeedsIconUpdate;
    }

    /**
     * Returns the stored flag as is. needsModuleUpdate applies the type exemption on top of it.
     */
    public boolean isNeedsModuleUpdate() {
        return NeedsModuleUpdate;
    }

    /**
     * A null Type or GpsTracking counts as invalid; every other type passes.
     */
    public boolean isTypeValid() {
        return (this.Type != null) && (this.Type != ModuleType.GpsTracking);
    }

    /**
     * Messaging and Dispatching modules never report a needed update, whatever NeedsModuleUpdate
     * holds.
     */
    public boolean needsModuleUpdate() {
        if ((this.Type == ModuleType.Messaging) || (this.Type == ModuleType.Dispatching)) {
            return false;
        }
        else {
            return this.NeedsModuleUpdate;
        }
    }

    public void setCompanyModuleId(long CompanyModuleId) {
        this.CompanyModuleId = CompanyModuleId;
    }

    public void setDefaultLangPack(String DefaultLangPack) {
        this.DefaultLangPack = DefaultLangPack;
    }

    public void setDescription(String Description) {
        this.Description = Description;
    }

    public void setIconUri(String IconUri) {
        this.IconUri = IconUri;
    }

    public void setLangPacks(String[] LangPacks) {
        this.LangPacks = LangPacks;
    }

    public void setLargeIconUrl(String LargeIconUrl) {
        this.LargeIconUrl = LargeIconUrl;
    }

    public void setMediumIconUrl(String MediumIconUrl) {
        this.MediumIconUrl = MediumIconUrl;
    }

    public void setModifiedDate(Date ModifiedDate) {
        this.ModifiedDate = ModifiedDate;
    }

    public void setModuleId(long ModuleId) {
        this.ModuleId = ModuleId;
    }

    public void setName(String Name) {
        this.Name = Name;
    }

    public void setNeedsIconUpdate(boolean NeedsIconUpdate) {
        this.NeedsIconUpdate = NeedsIconUpdate;
    }

    public void setNeedsModuleUpdate(boolean NeedsModuleUpdate) {
        this.NeedsModuleUpdate = NeedsModuleUpdate;
    }

    public void setPosition(int Position) {
        this.Position = Position;
    }

    public void setSmallIconUrl(String SmallIconUrl) {
        this.SmallIconUrl = SmallIconUrl;
    }

    public void setSvgIcon(String SvgIcon) {
        this.SvgIcon = SvgIcon;
    }

    public void setType(ModuleType Type) {
        this.Type = Type;
    }

    public void setVersion(String Version) {
        this.Version = Version;
    }

    /**
     * True when HELPER_PUNCH_KEY appears anywhere in Description. A null or empty Description
     * gives false. One description can carry both markers, making both punch checks true.
     */
    public boolean usesDriverHelperPunch() {
        return !TextUtils.isEmpty(this.Description) && this.Description.contains(HELPER_PUNCH_KEY);
    }

    /**
     * Same test against DRIVER_PUNCH_KEY.
     */
    public boolean usesDriverPunch() {
        return !TextUtils.isEmpty(this.Description) && this.Description.contains(DRIVER_PUNCH_KEY);
    }
}
