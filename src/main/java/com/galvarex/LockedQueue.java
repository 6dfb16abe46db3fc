/*
 * First-in, first-out queue shared between threads. A one-permit Semaphore guards a LinkedList, so
 * Put and Get never touch the list at the same time.
 */
package com.galvarex;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Semaphore;

public class LockedQueue<T>
{
    private Semaphore m_semaphore = new Semaphore(1);
    private Queue<T> m_queue = new LinkedList<T>();

    /**
     * Returns null when the queue is empty, and a queued null is indistinguishable from that.
     */
    public T Get()
    {
        T result = null;

        try
        {
            m_semaphore.acquire();

            if (!m_queue.isEmpty())
            {
                result = m_queue.poll();
            }
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        finally
        {
            m_semaphore.release();
        }

        return result;
    }

    public void Put(T data)
    {
        try
        {
            m_semaphore.acquire();
            m_queue.offer(data);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        finally
        {
            m_semaphore.release();
        }
    }
}
