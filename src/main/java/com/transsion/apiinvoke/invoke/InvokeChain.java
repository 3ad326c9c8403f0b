/*
 * Records the path of a call as an ordered list of InvokePath hops. Callers extend it with
 * autoChain, autoRequest or autoPublish, then inspect it through fist, last, callForm and
 * containChannel. Instances come from a small static pool: obtain hands out a pooled chain or a
 * new one, and free empties a chain and offers it back. Changes and most reads lock the list
 * itself, and some readers also lock the chain object.
 */
package com.transsion.apiinvoke.invoke;

import com.transsion.apiinvoke.common.ApiInvokeLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;

public class InvokeChain implements Serializable {
    private static final long serialVersionUID = 8794636311927629097L;
    private static final String TAG = "ChannelChain";
    private final ArrayList<InvokePath> chain = new ArrayList<>();

    public InvokeChain() {

    }

    private static class InvokeChainQueueHolder {
        /**
         * Capacity 16; the queue is created on first use of obtain or free through the holder
         * class.
         */
        private static final InvokeChainQueue holder = new InvokeChainQueue(16);
    }

    private static class InvokeChainQueue extends ArrayBlockingQueue<InvokeChain> {
        private static final long serialVersionUID = -6232538104597555564L;

        public InvokeChainQueue(int queueNumber) {
            super(queueNumber);
        }

        /**
         * Gives up when more than 10 chains are pooled, so at most 11 are kept. Because that check
         * runs under this lock and capacity is 16, put does not wait for space.
         */
        public synchronized void free(InvokeChain chain) {
            if (size() > 10) return;
            try {
                put(chain);
            } catch (InterruptedException e) {
                ApiInvokeLog.logInfo(TAG, "free, put chain error ");
            }
        }

        /**
         * Returns a new chain when the pool is empty; otherwise it returns the oldest freed one,
         * which free emptied before queuing it.
         */
        public synchronized InvokeChain obtain() {
            if (isEmpty()) {
                return new InvokeChain();
            }
            return poll();
        }
    }

    public void append(InvokeChain invokeChain) {
        synchronized (chain) {
            chain.addAll(invokeChain.getChain());
        }
    }

    /**
     * 添加只包含通道名的路径
     *
     * @param channelName
     * @return
     */
    public InvokeChain autoChain(String channelName) {
        put(InvokePath.create(channelName));
        return this;
    }

    /**
     * 用于请求链路存储和转发使用
     *
     * @param channelName
     * @param apiName
     * @param method
     * @return
     */
    public InvokeChain autoRequest(String channelName, String apiName, String method) {
        put(InvokePath.createRequest(channelName, apiName, method));
        return this;
    }

    /**
     * 用于发布链路存储和转发使用
     *
     * @param channelName
     * @param apiName
     * @param matcher
     * @return
     */
    public InvokeChain autoPublish(String channelName, String apiName, String matcher) {
        put(InvokePath.createPublish(channelName, apiName, matcher));
        return this;
    }

    public ArrayList<InvokePath> getChain() {
        return chain;
    }

    /**
     * 获取呼叫方通道：链路为空时返回null，否则返回链路中的最后一个路径
     */
    public synchronized InvokePath callForm() {
        synchronized (chain) {
            final int chainLength = chainLength();
            if (chainLength == 0) {
                return null;
            }
            if (chainLength < 2) {
                return chain.get(0);
            }
            return chain.get(chainLength - 1);
        }
    }

    public int chainLength() {
        return chain.size();
    }

    /**
     * channelName must not be null, since equals is called on it; paths whose channelName is null
     * never match.
     */
    public boolean containChannel(String channelName) {
        synchronized (chain) {
            for (InvokePath path : chain) {
                if (channelName.equals(path.channelName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public synchronized InvokePath fist() {
        synchronized (chain) {
            if (chain.size() == 0) return null;
            return chain.get(0);
        }
    }

    /**
     * After this the chain belongs to the pool and may be handed to another obtain caller, so it
     * must not be used again.
     */
    public void free() {
        synchronized (chain) {
            chain.clear();
        }
        InvokeChainQueueHolder.holder.free(this);
    }

    /**
     * 判断是否为Publish。
     *
     * @return
     */
    public boolean isPublish() {
        // False on an empty chain, because last() returns null and instanceof on null is false;
        // isRequest behaves the same way.
        return last() instanceof InvokePath.Publish;
    }

    /**
     * 判断是否为Request。
     *
     * @return
     */
    public boolean isRequest() {
        return last() instanceof InvokePath.Request;
    }

    /**
     * 获取本次调用的具体信息描述
     *
     * @return
     */
    public synchronized InvokePath last() {
        synchronized (chain) {
            if (chain.size() == 0) {
                return null;
            }
            return chain.get(chain.size() - 1);
        }
    }

    public void put(InvokePath invokePath) {
        synchronized (chain) {
            chain.add(invokePath);
        }
        // The logged size is read after the lock is released.
        ApiInvokeLog.logInfo(TAG, "addChain, path=" + invokePath + " size " + chain.size());
    }

    @Override
    public String toString() {
        // Empty string when there are no paths; otherwise each path appears on its own line
        // between >> and <<.
        if (chain.size() == 0) return "";
        final StringBuilder builder = new StringBuilder().append("\n");
        synchronized (chain) {
            for (InvokePath payload : chain) {
                builder.append(">>").append(payload).append("<<").append("\n");
            }
        }
        return builder.toString();
    }

    public static synchronized InvokeChain obtain() {
        return InvokeChainQueueHolder.holder.obtain();
    }

}
