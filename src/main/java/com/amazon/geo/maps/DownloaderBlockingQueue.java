/*
 * Makes a thread pool run its newest task first.
 */
package com.amazon.geo.maps;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * The work queue of FileDownloaderImpl's pool. The newest download request runs first, since it
 * is for the tiles that the map shows now; older requests wait behind it.
 */
class DownloaderBlockingQueue extends LinkedBlockingDeque<Runnable>
{
    @Override
    public boolean offer(Runnable task)
    {
        // Adding at the head, where takers read, turns the FIFO deque into a LIFO one.
        return offerFirst(task);
    }
}
