package com.veldevel.ocp.core.distributed.lock;

public final class LockKeys {

    private LockKeys() {
    }

    /**
     * A key shared by all nodes of the metadb.
     */
    public static String globalKey(String key) {
        return "global:" + key;
    }

}
