/*
 * Builds command frames laid out as command byte, total length, device model, payload bytes, then
 * a one-byte checksum. The simple and time commands are thin wrappers over buildCommand.
 */
package com.dravanex.scale.protocol;

/**
 * <p>蓝牙协议命令构造器</p>
 */
public class CommandBuilder {

    /**
     * 生成发送命令数据,并把byte[0]替换为命令字
     *
     * @param objectID    命令字
     * @param deviceModel 设备型号
     * @param array       其余数据
     * @return 字节数据
     */
    public static byte[] buildCommand(int objectID, int deviceModel, int... array) {
        int checkSum = 0;
        // The length counts the three header bytes and the checksum, so an empty payload gives a
        // 4-byte frame.
        int length = array.length + 4;
        byte[] data = new byte[array.length + 4];
        data[0] = (byte) objectID;
        data[1] = (byte) length;
        data[2] = (byte) deviceModel;
        // 根据传入的参数，以及设备的类型去构造命令数据
        for (int i = 0; i < array.length; i++) {
            data[i + 3] = (byte) array[i];
        }
        // 计算命令校验和，对应蓝牙协议中校验和计算方式
        for (int i = 0; i < data.length - 1; i++) {
            checkSum += data[i];
        }
        // The last slot is still 0, so it becomes the low 8 bits of the sum of all earlier bytes;
        // for example, buildCommand(0x22, 5) gives 22 04 05 2B.
        data[data.length - 1] = (byte) (data[data.length - 1] + checkSum);
        return data;
    }

    public static byte[] buildSimpleCommand(int deviceModel, int value) {
        return buildCommand(0x1F, deviceModel, value);

    }

    /**
     * 构造同步时间戳指令
     * @param deviceModel 设备型号
     * @param syncTime 同步的时间
     */
    public static byte[] buildTimeCommand(int deviceModel, long syncTime) {
        int[] timestampBytes = encodeTimestamp(syncTime);
        return buildCommand(0x20, deviceModel, timestampBytes);
    }

    /**
     * 将毫秒时间戳转换为相对基准时间(946656000秒)的秒数，并按低字节在前拆成4个字节
     */
    public static int[] encodeTimestamp(long timestamp) {
        // Converts milliseconds to whole seconds past the base. The four ints are little-endian,
        // and each keeps its higher bits until buildCommand casts it to a byte.
        timestamp = timestamp / 1000 - 946656000;
        int[] tempArray = new int[4];
        for (int i = 0; i < tempArray.length; i++) {
            tempArray[i] = (int) (timestamp >> i * 8);
        }
        return tempArray;
    }

}
