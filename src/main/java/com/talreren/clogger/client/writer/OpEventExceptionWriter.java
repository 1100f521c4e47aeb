/*
 * Appends OpEvents that could not reach Redis to err.log under OpEventBuilder.logFolder and
 * replays them later. Each record is a 4-byte big-endian length followed by the serialized bytes.
 * A daemon thread wakes every 10 seconds and, while flag is true, reads records from the byte
 * offset index, hands each to OpEventBuilder.queue.add, and empties the file once it has been read
 * to the end. save and the emptying step share the writer's lock.
 */
package com.talreren.clogger.client.writer;

import com.talreren.clogger.client.OpEventBuilder;
import com.talreren.clogger.client.entity.OpEvent;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 将异常的日志写入文件
 *
 */


public class OpEventExceptionWriter {

    private static Logger logger = LoggerFactory.getLogger(OpEventExceptionWriter.class);

    private FileOutputStream fileOutputStream = null;
    private BufferedOutputStream out = null;
    private File file = null;
    /**
     * Static, so stop ends the replay threads of every writer, each after its current sleep.
     */
    private static volatile boolean stopped = false;
    /**
     * Set through setFlag by the queue: true after a successful push, false after a failure, which
     * also stops a replay in progress between records.
     */
    private volatile boolean flag = false;
    /**
     * Byte offset of the next unread record; returns to 0 only when the file is emptied.
     */
    private int index = 0;
    private String errorFolder = null;

    /**
     * Creates the folder, opens the file, then starts the replay thread, which depends on file
     * being set.
     */
    public OpEventExceptionWriter() {
        errorFolder = OpEventBuilder.logFolder;
        File root = new File(errorFolder);
        if (!root.exists())
            root.mkdirs();
        openFile();
        Thread exceptionHandleThread = new ExceptionFileHandlerThread();
        exceptionHandleThread.setDaemon(true);
        exceptionHandleThread.start();

    }


    /**
     * 清空文件
     */
    private void clearFile(File file) {
        // FileWriter truncates the file to zero length; the append-mode stream keeps writing at
        // the new end, and is opened here only if openFile failed.
        try {
            FileWriter fileWriter = new FileWriter(file);
            fileWriter.write("");//清空原文件内容
            fileWriter.flush();
            fileWriter.close();
            logger.info("Clear the file " + file.getAbsolutePath());
            if (fileOutputStream == null || out == null) {
                fileOutputStream = new FileOutputStream(file, true);
                out = new BufferedOutputStream(fileOutputStream);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //异常处理线程
    class ExceptionFileHandlerThread extends Thread {
        public void run() {
            while (!stopped) {
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (flag) {//flag为true时，还有异常的文件未读入redis中
                    if (file.exists() && file.length() > 0) {

                        RandomAccessFile raf = null;
                        try {
                            //随机读文件
                            raf = new RandomAccessFile(file, "r");
                            // Skips records already replayed in earlier passes.
                            raf.seek(index);//从上次读到的位置继续
                            readFileToRedis(file, raf);

                            //文件读完,清空文件; 与save同锁, 检查和清空之间追加的事件不会被清掉
                            synchronized (OpEventExceptionWriter.this) {
                                // Empties only if nothing was appended past the read position,
                                // then restarts reading at offset 0.
                                if (file.length() == index) {
                                    clearFile(file);
                                    index = 0;
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (raf != null) {
                                try { raf.close(); } catch (IOException e) { e.printStackTrace(); }
                            }
                        }
                    }
                }

            }
            logger.info("ExceptionFileHandlerThread is stopped...");
        }

        /**
         * 从文件读取序列化的字节数组来存储到redis
         */
        private synchronized void readFileToRedis(File file, RandomAccessFile raf) {
            logger.info("Read from {} to redis...length = {}, index = {}",
                    file.getAbsolutePath(), file.length(), index);

            long ts0 = System.currentTimeMillis();
            int total = 0;
            int start = index;    //每次读取的数据块的起始位置
            OpEvent eventItem = null;
            while (flag) {
                try {
                    // Trace: at index 0 a record of 120 bytes moves start to 4, then to 124, and
                    // index becomes 124.
                    int len = raf.readInt();//读取字节数组的长度
                    start += 4;//读取一个int,长度为4
                    byte[] bytes = new byte[len];
                    // A record still being written throws EOFException here, before index moves, so
                    // the next pass reads it again from its length.
                    raf.readFully(bytes);//读取指定数组的长度

                    start += len;//起始位置设置到新的起点
                    raf.seek(start);
                    index = start;

                    // 存到redis
                    try {
                        eventItem = OpEventBuilder.messagePack.read(bytes,OpEvent.class);
                        OpEventBuilder.queue.add(eventItem);
                        total++;
                        // Logs once per 10000 replayed events.
                        if (total >= 10000 && total % 10000 == 0)
                            logger.info("Has write to redis {}", total);
                    } catch (Exception e) {//捕获字节数组反序列化异常
                        logger.error(file.getAbsolutePath() + "\n" + e.getMessage(), e);
                    }
                    continue;
                } catch (IOException e) {
                    // End of file or any other I/O error ends this pass; the next pass resumes at index.
                    if (!(e instanceof EOFException)) {
                        logger.error(file.getAbsolutePath() + "\n" + e.getMessage(), e);
                        break;
                    }
                }
                // 读到文件末尾
                break;

            }
            long tts = System.currentTimeMillis() - ts0;
            logger.info(file.getName() + "=====" + file.length() + "\t" + index);
            logger.info("Write to redis From {}, total={}. duration={} ms", file.getAbsolutePath(), total, tts);

        }
    }

    /**
     * 关闭停止异常处理线程
     */
    public static void stop() {
        stopped = true;
    }
    /**
     * 打开日志文件
     */
    private void openFile() {
        // One fixed file per folder, opened in append mode so records from earlier runs are kept.
        String pathName = String.format("%s/err.log", errorFolder);
        file = new File(pathName);
        try {
            fileOutputStream = new FileOutputStream(file, true);
            out = new BufferedOutputStream(fileOutputStream);
            logger.info("Open err log file: " + pathName);
        } catch (FileNotFoundException e) {
            logger.error(e.getMessage(), e);
        }

        // Leftover records from an earlier run switch replay on without waiting for a push to
        // succeed.
        if (file.length() > 0) {
            logger.info("File exists " + file.getAbsolutePath());
            flag  = true;
        }

    }


    /**
     * 要写入的字节流
     *
     * @return 返回字节数
     */
    public synchronized long save(OpEvent event) {
        // Returns the bytes written including the length prefix, or 0 when serializing or writing
        // fails.
        try {
            byte[] raw = OpEventBuilder.toBytes(event);//将OpEvent序列化成二进制的数组
            return write(raw);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
        return 0;
    }

    /**
     * 将int转为高字节在前，低字节在后的byte数组
     */
    private byte[] intToByteArray(int i) {
        // e.g. 300 gives 0x00, 0x00, 0x01, 0x2C, the order RandomAccessFile.readInt reads back.
        byte[] result = new byte[4];
        result[0] = (byte) (i >> 24 & 0xFF);
        result[1] = (byte) (i >> 16 & 0xFF);
        result[2] = (byte) (i >> 8 & 0xFF);
        result[3] = (byte) (i & 0xFF);
        return result;
    }

    private int write(byte[] raw) throws IOException {

        int size = raw.length;
        if (out == null)//打开文件失败
            throw new IOException("Err log file is not open: " + file.getAbsolutePath());
        out.write(intToByteArray(size));
        out.write(raw);
        // Flushed per record so the whole record is in the file before save returns.
        out.flush();

        return size + 4;    //返回写入的字节数(含4字节长度)
    }

    public void setFlag(boolean flag) {
        // The volatile field lets the replay thread see the change on its next check.
        this.flag = flag;
    }

}
