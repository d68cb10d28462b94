package kd.bos.dataentity.resource.promptenum;

import kd.bos.dataentity.resource.ResManager;

/** Stand-in for the application platform's multi-language text holder of enums and log entries. */
public class MultiLangEnumBridge {

    private final String description;
    private final String resourceID;
    private final String system;

    public MultiLangEnumBridge(String description, String resourceID, String system) {
        this.description = description;
        this.resourceID = resourceID;
        this.system = system;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, system);
    }

    @Override
    public String toString() {
        return loadKDString();
    }
}
