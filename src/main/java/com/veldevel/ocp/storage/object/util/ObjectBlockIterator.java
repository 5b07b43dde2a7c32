package com.veldevel.ocp.storage.object.util;

import java.util.Iterator;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;

/**
 * An object's blocks in stored order; each block's content is read only when next() reaches it.
 */
@RequiredArgsConstructor
public class ObjectBlockIterator implements Iterator<byte[]> {

    private final Iterator<Long> blockIds;
    private final Function<Long, byte[]> blockLoader;

    @Override
    public boolean hasNext() {
        return blockIds.hasNext();
    }

    @Override
    public byte[] next() {
        return blockLoader.apply(blockIds.next());
    }

}
