package jp.lorlevik.fluctsdk.shared;

/**
 * The group and the unit that an ad request is for.
 */
public class MediaId {
    private final String groupId;
    private final String unitId;

    public MediaId(String groupId, String unitId) {
        this.groupId = groupId;
        this.unitId = unitId;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getUnitId() {
        return unitId;
    }
}
