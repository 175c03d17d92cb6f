/*
 * Reads every card file listed in CardConstants into ResultCache.cache, keyed by file index, while
 * holding the session's monitor. In compact mode each file comes back in one reply. In interactive
 * mode each file is selected first and then read in blocks of at most blockSize bytes through the
 * shared requestBuffer. Every exit path calls session.notify() before leaving the synchronized
 * block, so a thread waiting on the same session wakes on failure as well as on success. call()
 * runs readFiles and hands back its Boolean.
 */
package cn.com.ralvivan.sdkdefault.mediator.session;

import cn.com.ralvivan.sdkdefault.helper.CardConstants;
import cn.com.ralvivan.sdkdefault.transport.BluetoothConnection;

import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * 卡文件读取任务。
 */
final class CardFileReader implements Callable {

    /**
     * Serves as both the transport and the monitor: every send and read goes through it, and
     * readFiles locks and notifies it.
     */
    private ResultCache session;

    CardFileReader(ResultCache session) {
        this.session = session;
    }

    /**
     * Returns true only when every file has been fetched. A send result of 248 or an error reply
     * ends the read at once with false, and files already read stay in the cache. With an empty
     * fileLengths table the loop does nothing and true is returned.
     */
    public final Boolean readFiles() {
        //加锁
        synchronized (session) {
            if (CardConstants.compact) {
                int file_number = CardConstants.fileLengths.length;
                for (int i = 0; i < file_number; i++) {
                    int j_len = CardConstants.fileLengths[i];
                    DeviceLogger.log("SENTER.DEVICE_LOG", "请求文件:" + String.format("%d", i) + "---" + BluetoothConnection.bytesToHex(CardConstants.fileCommands[i]));
                    byte[] request = CardConstants.wrap(CardConstants.altCommands[i]);
                    // A send result of 248 is treated as a failed write.
                    if (session.send(request) == 248) {
                        session.notify();
                        return false;
                    }

                    byte[] response = CardConstants.readResponse(session);
                    if (CardConstants.isError(response)) {
                        session.notify();
                        return false;
                    }
                    //j_len+2:加上返回码 的2 个长度
                    ResultCache.cache.put(i, Arrays.copyOfRange(response, 2, (j_len + 2)));
                    j_len = j_len + 2;
                    DeviceLogger.log("SENTER.DEVICE_LOG", "整合文件:" + BluetoothConnection.bytesToHex(Arrays.copyOfRange(response, 2, j_len)) + String.format("%d", response.length));
                }
                DeviceLogger.log("SENTER.DEVICE_LOG", "ok");
                session.notify();
                return true;
            } else {// interactive
                int file_number = CardConstants.fileLengths.length;
                // The same buffer is reused for every block request; only bytes 2 to 4 are
                // rewritten below, and its other bytes are sent unchanged.
                byte[] request = CardConstants.requestBuffer;
                for (int i = 0; i < file_number; i++) {
                    DeviceLogger.log("SENTER.DEVICE_LOG", "请求文件:" + String.format("%d", i) + "---" + BluetoothConnection.bytesToHex(CardConstants.fileCommands[i]));
                    // Sends the file's own command first; its reply is only checked for an error
                    // before the block reads start.
                    if (session.send(CardConstants.wrap(CardConstants.fileCommands[i])) == 248) {
                        session.notify();
                        return false;
                    }

                    byte[] response = CardConstants.readResponse(session);
                    if (CardConstants.isError(response)) {
                        session.notify();
                        return false;
                    }
                    int j_len = CardConstants.fileLengths[i];
                    byte[] buffer = new byte[j_len];
                    DeviceLogger.log("SENTER.DEVICE_LOG", "文件长度:" + j_len);
                    // copy_start trails start: start moves on when a block is requested, but
                    // copy_start moves only after that block's reply is accepted, so a retry can
                    // rewind start to copy_start.
                    int copy_start = 0; // 写入 buffer 的位置
                    int retry = 0;
                    int start = 0;      // 下一次请求的偏移
                    int response_length = 0;
                    while (true) {                    // 逐次读取，直到完成，或者错误
                        // A file length of 0 breaks out at once, and nothing is put in the cache
                        // for that file.
                        if (start >= j_len)
                            break;
                        DeviceLogger.log("SENTER.NFC_CARD_LOG", "重试读身份证开始" + String.format("%d", copy_start));
                        // Bytes 2 and 3 carry the offset, taken from shortToBytes in reverse
                        // order, and byte 4 carries the length wanted.
                        byte[] offset_bytes = BluetoothConnection.shortToBytes(start);
                        request[2] = offset_bytes[1];
                        request[3] = offset_bytes[0];
                        // Trace with j_len 600 and blockSize 250: requests go out at offsets 0,
                        // 250 and 500, asking for 250, 250 and 100 bytes, and start ends at 600.
                        if (CardConstants.blockSize + start > j_len) {
                            response_length = j_len - start;
                            request[4] = (byte) (j_len - start);
                            start = j_len;
                        } else {
                            if (CardConstants.blockSize == 250) {
                                request[4] = (byte) 0xFA;
                            } else {
                                request[4] = (byte) 80;
                            }
                            start = CardConstants.blockSize + start;
                            response_length = CardConstants.blockSize;
                        }
                        DeviceLogger.log("SENTER.DEVICE_LOG", "请求:" + BluetoothConnection.bytesToHex(request));

                        if (session.send(CardConstants.wrap(request)) == 248) {
                            session.notify();
                            DeviceLogger.log("SENTER.DEVICE_LOG", "c");
                            return false;
                        }

                        response = CardConstants.readResponse(session);
                        if (CardConstants.isError(response)) {
                            DeviceLogger.log("SENTER.DEVICE_LOG", "d");
                            session.notify();
                            return false;
                        }

                        byte[] trim_end = CardConstants.unwrap(response);
                        DeviceLogger.log("SENTER.DEVICE_LOG", "请求返回:" + BluetoothConnection.bytesToHex(trim_end));

                        // A reply shorter than asked rewinds to the last accepted offset. retry
                        // counts across the whole file, not per block: values 0, 1 and 2 allow
                        // three re-requests, and the fourth short reply fails the read.
                        if (CardConstants.responseLength(trim_end) < response_length) {

                            if (retry <= 2) {
                                DeviceLogger.log("SENTER.NFC_CARD_LOG", "重试读身份证" + String.format("%d", retry++));
                                // 重新请求同一块
                                start = copy_start;
                                continue;
                            } else {
                                session.notify();
                                DeviceLogger.log("SENTER.DEVICE_LOG", "retun >2");
                                return false;
                            }
                        }

                        DeviceLogger.log("SENTER.NFC_CARD_LOG", String.format("start = %d,j_len = %d", copy_start, response_length));
                        // Block data starts after the first two bytes of the unwrapped reply.
                        System.arraycopy(trim_end, 2, buffer, copy_start, response_length);
                        if (CardConstants.blockSize + copy_start > j_len) {
                            copy_start = j_len;
                        } else {
                            copy_start += CardConstants.blockSize;
                        }
                        // The buffer is stored only after the last block has been copied, so a
                        // file that fails midway never leaves a partial entry.
                        if (start == j_len) {
                            ResultCache.cache.put(i, buffer);
                            DeviceLogger.log("SENTER.DEVICE_LOG", "整合文件:" + BluetoothConnection.bytesToHex(buffer) + String.format("%d", buffer.length));
                        }
                    }
                }
                DeviceLogger.log("SENTER.DEVICE_LOG", "ok");
                session.notify();
                return true;
            }
        }
    }

    @Override
    public final Object call() {
        // Lets the read be submitted to an executor; the returned object is the Boolean from
        // readFiles.
        return readFiles();
    }
}
