/*
 * Keeps one shared source transaction per source identity and passes its events on to every view
 * callback that has joined it. A view calls requestSource to join a source. That call either adds
 * the callback to the existing wrapper or creates a new transaction, registers it and starts it.
 * removeSource detaches a callback and closes the transaction once the last one leaves. Control
 * requests such as channel switches, audio, talk and remote commands find the wrapper by identity
 * and are forwarded to the network transaction. Transaction events come back through the
 * EyeSourceTransCallBack methods, are matched to their wrapper by identity, and are replayed to
 * each listener in registration order.
 */
package com.torbenix.p2p;

import android.util.Log;

import com.video.h264.EyeProtocolParser;

import java.util.Vector;

// 画面数据管理。
public class EyeSourceMgr implements EyeSourceTrans.EyeSourceTransCallBack {
    private boolean addStream;

    /**
     * Creates the manager on the first call and returns the same object afterwards. If
     * construction throws, the exception is swallowed and null is returned.
     */
    public static EyeSourceMgr getInstance() {
        if (mInstance != null)
            return mInstance;
        try {
            mInstance = new EyeSourceMgr();
        } catch (Exception e) {
        }

        return mInstance;
    }

    private static EyeSourceMgr mInstance = null;
    /**
     * Holds at most one wrapper per source identity, because addWrap refuses a second wrapper with
     * the same ident.
     */
    private Vector<TransWrap> mTransSet = null;

    private EyeSourceMgr() {
        mTransSet = new Vector<TransWrap>();

    }

    // 搜索事务组件
    private TransWrap searchWrap(SourceIdent ident) {
        // Linear scan using isSameIdent that keeps only the first match. If wrappers A and B both
        // match, A is returned. Returns null when nothing matches or the set is empty.
        int count = mTransSet.size();
        TransWrap mWrap = null;
        for (int i = 0; i < count; ++i) {
            TransWrap wrap = mTransSet.get(i);

            SourceIdent wrapIdent = wrap.getIdent();
            if (wrapIdent.isSameIdent(ident)) {
                if (mWrap == null)
                    mWrap = wrap;
            }
        }

        return mWrap;
    }

    private void addWrap(TransWrap wrap) {
        // A wrapper whose identity is already present is dropped without notice, which keeps
        // identities unique.
        TransWrap exist = searchWrap(wrap.getIdent());
        if (exist == null) {
            mTransSet.add(wrap);
        }
    }

    private void removeWrap(TransWrap wrap) {
        // Vector.remove relies on equals, which TransWrap does not override, so only this exact
        // wrapper instance is removed.
        mTransSet.remove(wrap);
    }

    // 设置画面接收对象
    public interface EyeSourceCallBack {
        public void onUpdateData(EyeFrameData data);// 更新画面

        public void onUpdateState(EyeSourceTrans.TransState state, int errCode);// 更新状态

        public void onGetStreamInfo(EyeProtocolParser.StreamDataFormat stream_format);

        public void onTalkRespone(boolean result);

        public void getFirstIFrame(EyeFrameData frame);
    }

    // 添加－请求－获取对象
    private int Version;

    /**
     * Returns the Version passed to the most recent requestSource call, whichever source that call
     * was for.
     */
    public int getVersion() {
        return Version;
    }

    /**
     * Returns false for a null ident or listener, or when no transaction could be built (the ident
     * is not a SourceIdentNet, or its constructor threw). Version is recorded even when an
     * existing source is reused, but streamMode, dataType and channelGroup only take effect for a
     * new transaction.
     */
    public boolean requestSource(SourceIdent ident, EyeSourceCallBack listener, int streamMode, int dataType, int Version, byte[] channelGroup) {
        if (ident == null || listener == null)
            return false;
        this.Version = Version;
        addStream = false;
        // 已经存在，则添加监听
        TransWrap wrap = searchWrap(ident);
        // A source that is already open is shared: the listener is added (duplicates are ignored)
        // and no new connection is made.
        if (wrap != null) {
            wrap.addListener(listener);
            if (addStream) {
                requestAddChannelStream(ident, listener, ident.getChannelGroupIdex(), (byte) dataType);
            }
            return true;
        }
        // 不存在则新建连接
        EyeSourceTrans trans = EyeSourceTrans.createSourceTrans(ident, this, streamMode, dataType, Version, channelGroup);
        if (trans == null) {
            return false;
        }

        try {
            wrap = new TransWrap(trans);
        } catch (Exception e) {
            return false;
        }
        // The wrapper must hold the listener and be in the set before request() starts the
        // transaction. Incoming events are routed back through searchWrap, so without this they
        // would find no wrapper and be dropped.
        wrap.addListener(listener);
        addWrap(wrap);
        trans.request();

        return true;
    }

    /**
     * Replaces oldlistener with listener on an open source without closing it. Does nothing if the
     * source is unknown; if oldlistener was not registered, only the add takes place.
     */
    public void SetEyeSourceCallBack(SourceIdent ident, EyeSourceCallBack listener, EyeSourceCallBack oldlistener) {
        TransWrap wrap = searchWrap(ident);
        if (wrap != null) {
            wrap.removeListener(oldlistener);
            wrap.addListener(listener);
        }
    }

    // 移除－请求－获取对象
    public void removeSource(SourceIdent ident, EyeSourceCallBack listener) {
        if (ident == null || listener == null)
            return;
        TransWrap wrap = searchWrap(ident);
        if (wrap == null) {
            return;
        }
        wrap.removeListener(listener);

        // When the last listener leaves, the transaction is closed and its wrapper removed, so a
        // later requestSource for the same ident opens a new connection.
        int count = wrap.listenerCount();
        if (count == 0) {
            EyeSourceTrans trans = wrap.getSourceTrans();
            trans.close();
            removeWrap(wrap);
        }
    }

    /**
     * Returns the transaction only when listener has joined it, and null otherwise or when the
     * source is not open.
     */
    public EyeSourceTrans searchSource(SourceIdent ident, EyeSourceCallBack listener) {
        EyeSourceTrans trans = null;

        TransWrap wrap = searchWrap(ident);
        if (wrap != null) {
            boolean existListener = wrap.searchListener(listener);
            if (existListener)
                trans = wrap.getSourceTrans();
        }
        return trans;
    }

    /**
     * True whenever a wrapper exists for ident, whichever listener holds it.
     */
    public boolean searchSource(SourceIdent ident) {
        TransWrap wrap = searchWrap(ident);

        if (wrap != null)
            return true;
        else
            return false;

    }

    // 请求－是否可切换－获取通道

    public boolean canChanSwitch(SourceIdent ident, EyeSourceCallBack listener) {
        boolean canSwitch = false;

        TransWrap wrap = searchWrap(ident);
        if (wrap == null) {
            return canSwitch;
        }

        // Switching is allowed only for the sole listener. Once the caller is found, count is at
        // least 1, so count <= 1 means exactly one. Two views on one source give count 2 and
        // false, since both share this transaction's picture.
        boolean existListener = wrap.searchListener(listener);
        if (existListener) {
            int count = wrap.listenerCount();
            if (count <= 1) {
                canSwitch = true;
            }
        }
        return canSwitch;
    }

    // 请求－切换－获取通道

    public void requestChanSwitch(SourceIdent ident, EyeSourceCallBack listener, byte dstChanIndex) {
        // Ignored without notice unless the source is open, the listener has joined it, and the
        // transaction is a network one.
        TransWrap wrap = searchWrap(ident);
        if (wrap == null) {
            return;
        }

        boolean existListener = wrap.searchListener(listener);
        if (!existListener) {
            return;
        }

        EyeSourceTrans trans = wrap.getSourceTrans();

        boolean isNet = trans.isNet();

        if (isNet)
            ((EyeSourceTransNet) trans).chanSwitch(dstChanIndex);
    }

    // 请求－切换－获取通道
    public void requestChanGroupSwitch(SourceIdent ident, EyeSourceCallBack listener, byte[] srcChanIndex, byte[] dstChanIndex) {
        // Uses the same three guards as requestChanSwitch, then forwards both index arrays
        // unchanged.
        TransWrap wrap = searchWrap(ident);
        if (wrap == null) {
            return;
        }

        boolean existListener = wrap.searchListener(listener);
        if (!existListener) {
            return;
        }

        EyeSourceTrans trans = wrap.getSourceTrans();

        boolean isNet = trans.isNet();

        if (isNet)
            ((EyeSourceTransNet) trans).chanGroupSwitch(srcChanIndex, dstChanIndex);
    }

    // 请求－通道流
    public void requestAddChannelStream(SourceIdent ident, EyeSourceCallBack listener, byte[] addChannel, byte dataType) {

        // Uses the same guards as requestChanSwitch; addChannel is passed to the network
        // transaction as given.
        TransWrap wrap = searchWrap(ident);
        if (wrap == null) {
            return;
        }

        boolean existListener = wrap.searchListener(listener);
        if (!existListener) {
            return;
        }

        EyeSourceTrans trans = wrap.getSourceTrans();

        boolean isNet = trans.isNet();

        if (isNet)
            ((EyeSourceTransNet) trans).addChannelStream(addChannel, dataType);
    }

    public void requestStopChannelStream(SourceIdent ident, EyeSourceCallBack listener, byte videoChannel, byte audioChannel) {
        // Uses the same guards as requestChanSwitch, then asks the network transaction to stop the
        // given video and audio channels.
        TransWrap wrap = searchWrap(ident);
        if (wrap == null) {
            return;
        }

        boolean existListener = wrap.searchListener(listener);
        if (!existListener) {
            return;
        }

        EyeSourceTrans trans = wrap.getSourceTrans();

        boolean isNet = trans.isNet();

        if (isNet) {
            ((EyeSourceTransNet) trans).stopChannelStream(videoChannel, audioChannel);
        }
    }


    // 请求－远程控制
    public void remoteControl(SourceIdent ident, EyeSourceCallBack listener, EyeRemoteCommand cmd) {
        // Uses the same guards as requestChanSwitch, then forwards the command object.
        TransWrap wrap = searchWrap(ident);
        if (wrap == null) {
            return;
        }

        boolean existListener = wrap.searchListener(listener);
        if (!existListener) {
            return;
        }

        EyeSourceTrans trans = wrap.getSourceTrans();

        boolean isNet = trans.isNet();

        if (isNet)
            ((EyeSourceTransNet) trans).remoteControl(cmd);
    }

    // 请求－语音－获取语音状态
    public boolean getAudio(SourceIdent ident, EyeSourceCallBack listener) {
        // Finds the source by ident only; the listener argument is not consulted. A source that is
        // not open yields false.
        TransWrap wrap = searchWrap(ident);
        if (wrap == null) {
            return false;

        }

        EyeSourceTrans trans = wrap.getSourceTrans();

        return ((EyeSourceTransNet) trans).getAudio();
    }

    public boolean setAudio(SourceIdent ident, EyeSourceCallBack listener, boolean audio) {
        // A source that is not open yields false; otherwise the network transaction's own result
        // is returned.
        TransWrap wrap = searchWrap(ident);
        if (wrap == null) {
            return false;

        }

        EyeSourceTrans trans = wrap.getSourceTrans();

        return ((EyeSourceTransNet) trans).setAudio(audio);
    }

    public boolean getTalk(SourceIdent ident, EyeSourceCallBack listener) {
        TransWrap wrap = searchWrap(ident);
        if (wrap == null) {
            return false;

        }

        EyeSourceTrans trans = wrap.getSourceTrans();

        return ((EyeSourceTransNet) trans).getTalk();
    }

    public int getVideoFPS(SourceIdent ident, EyeSourceCallBack listener) {
        // Returns 0 when the source is not open.
        TransWrap wrap = searchWrap(ident);
        if (wrap == null) {
            return 0;

        }

        EyeSourceTrans trans = wrap.getSourceTrans();

        return ((EyeSourceTransNet) trans).getVideoFPS();
    }

    public boolean setTalk(SourceIdent ident, EyeSourceCallBack listener, boolean talk) {
        TransWrap wrap = searchWrap(ident);
        if (wrap == null) {
            return false;

        }

        EyeSourceTrans trans = wrap.getSourceTrans();

        return ((EyeSourceTransNet) trans).setTalk(talk);

    }

    /**
     * Pairs one transaction with the callbacks sharing it. Its identity is the transaction's
     * identity, which searchWrap matches against.
     */
    private class TransWrap {

        private Vector<EyeSourceCallBack> mListeners = null;

        private EyeSourceTrans mTrans = null;

        public TransWrap(EyeSourceTrans trans) {
            mTrans = trans;
            mListeners = new Vector<EyeSourceCallBack>();
        }

        public EyeSourceTrans getSourceTrans() {
            return mTrans;
        }

        public SourceIdent getIdent() {
            return mTrans == null ? null : mTrans.getIdent();
        }

        /**
         * Adding a listener that is already present has no effect, so each callback is notified
         * once per event.
         */
        public void addListener(EyeSourceCallBack listener) {

            boolean exist = searchListener(listener);
            if (!exist) {
                mListeners.add(listener);
            }
        }

        public void removeListener(EyeSourceCallBack listener) {

            boolean exist = searchListener(listener);
            if (exist) {
                mListeners.remove(listener);
            }
        }

        public int listenerCount() {
            int count = mListeners.size();
            return count;
        }

        /**
         * Compares by reference rather than equals, so two distinct callback objects always count
         * as separate listeners.
         */
        public boolean searchListener(EyeSourceCallBack listener) {

            int count = listenerCount();
            for (int i = 0; i < count; ++i) {
                EyeSourceCallBack item = mListeners.get(i);
                if (item == listener) {
                    return true;
                }
            }
            return false;
        }

        // 通知监听器，更新画面
        public void onUpdateData(EyeFrameData data) {
            // Iterates over a snapshot, so a listener that removes itself during the callback does
            // not shift the positions of the listeners after it.
            Vector<EyeSourceCallBack> listeners = new Vector<EyeSourceCallBack>(mListeners);
            int count = listeners.size();

            for (int i = 0; i < count; ++i) {
                EyeSourceCallBack listener = listeners.get(i);
                listener.onUpdateData(data);
            }
        }

        // 通知监听器，更新状态
        public void onUpdateState(EyeSourceTrans.TransState state, int errCode) {
            Vector<EyeSourceCallBack> listeners = new Vector<EyeSourceCallBack>(mListeners); // a view may stop itself on an error
            int count = listeners.size();
            Log.e("sourceMgr:", "count:" + count);
            for (int i = 0; i < count; ++i) {
                Log.e("sourceMgr:", "updataState" + i);
                EyeSourceCallBack listener = listeners.get(i);
                listener.onUpdateState(state, errCode);
            }
        }

        // 通知流信息
        public void onGetStreamInfo(EyeProtocolParser.StreamDataFormat stream_format) {
            int count = mListeners.size();
            for (int i = 0; i < count; ++i) {
                EyeSourceCallBack listener = mListeners.get(i);
                listener.onGetStreamInfo(stream_format);
            }
        }

        public void onTalkRespone(boolean result) {
            int count = mListeners.size();
            Log.e("sourceMgr:", "count:" + count);
            for (int i = 0; i < count; ++i) {
                Log.e("sourceMgr:", "updataState" + i);
                EyeSourceCallBack listener = mListeners.get(i);
                listener.onTalkRespone(result);
            }
        }

        public void getFirstIFrame(EyeFrameData frame) {
            int count = mListeners.size();
            Log.e("sourceMgr:", "count:" + count);
            for (int i = 0; i < count; ++i) {
                Log.e("sourceMgr:", "updataState" + i);
                EyeSourceCallBack listener = mListeners.get(i);
                listener.getFirstIFrame(frame);
            }
        }
    }

    /**
     * Events for an ident with no wrapper, such as one that removeSource has already dropped, are
     * discarded.
     */
    @Override
    public void onUpdateData(SourceIdent ident, EyeFrameData data) {
        TransWrap wrap = searchWrap(ident);
        if (wrap != null)
            wrap.onUpdateData(data);

    }

    @Override
    public void onUpdateState(SourceIdent ident, EyeSourceTrans.TransState state, int errCode) {
        TransWrap wrap = searchWrap(ident);
        if (wrap != null)
            wrap.onUpdateState(state, errCode);

    }

    @Override
    public void onGetStreamInfo(SourceIdent ident, EyeProtocolParser.StreamDataFormat stream_format) {

        TransWrap wrap = searchWrap(ident);
        if (wrap != null)
            wrap.onGetStreamInfo(stream_format);

    }


    @Override
    public void onTalkRespone(SourceIdent ident, boolean result) {

        TransWrap wrap = searchWrap(ident);
        if (wrap != null)
            wrap.onTalkRespone(result);

    }

    @Override
    public void getFirstIFrame(SourceIdent ident, EyeFrameData frame) {
        TransWrap wrap = searchWrap(ident);
        if (wrap != null)
            wrap.getFirstIFrame(frame);
    }

}
