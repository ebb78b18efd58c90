package com.selmetix.bluetooth;

/**
 * Framing and command codes for the earbud serial protocol. Every frame starts with COMMAND_START
 * and ends with COMMAND_END; InstructionEntity builds and parses frames around the codes below.
 */
public interface BluetoothConstants {
    /**
     * Written as a cast because 0xAA is above 127, so the stored byte is negative (-86).
     */
    byte COMMAND_START = (byte)0xAA;
    byte COMMAND_END = (byte)0x55;
    /**
     * 主动获取的数据cmd 则返回任然是该cmd
     */
    byte CMD_GET_DEVICE_TYPE = 0x31;//'1' 获取设备型号 参数 无
    byte CMD_GET_DEVICE_VERSION = 0x34;//'4' 获取设备版本 参数 无
    byte CMD_GET_DEVICE_SN = 0x33;//'3' 获取设备序列号 参数 无
    byte CMD_GET_DEVICE_NAME = 0x32;//'2' 获取设备自定义名字 参数 无
    byte CMD_GET_DEVICE_CBC = 0x37;//'7' 获取设备耳垢摄取量 参数 无
    byte CMD_GET_DEVICE_OTA_MSG = 0x4b;//'K' 获取设备固件更新信息 参数 无
    byte CMD_GET_DEVICE_CPU_ID = 0x4a;//'J' 获取设备产CPUid 参数 设备工作0x01 其他0x00
    byte CMD_GET_DEVICE_VOL = 0x36;//'6' 获取设备音量参数 参数 无
    byte CMD_GET_DEVICE_MODE = 0x39;//'9' 获取睡眠模式耳塞佩戴状态 参数 无
    byte CMD_READ_FLASH = 0x58;//'X' 读flash 参数 2位数据大小 2位起始地址
    byte CMD_READ_EEPROM = 0x50;//'P' 读eeprom 参数 2位数据大小 2位起始地址
    byte CMD_READ_REG = 0x4E;//'N' 读reg 参数 2位数据大小 2位起始地址
    byte CMD_DEVICE_REST = 0x47;//'G' 设备重启 参数 无
    byte CMD_DEVICE_CHECK_RESULT = 0x46;//'F' 检测结果 参数 无
    byte CMD_GET_DEVICE_OTA_DATA = 0x6A;//j 获取下一包要升级的数据
    byte CMD_GET_DEVICE_OTA_SEND_OK = 0x6b;//k 数据传输完成
    byte CMD_GET_DEVICE_DEBUG = 0x43;//C 获取debug数据
    byte CMD_DEVICE_GET_MAC = 0x52;//R 获取设备mac地址
    byte CMD_GET_DSP_STATE = 0x4C;//L 获取dsp播放状态
    byte CMD_EAR_IN_CHECK = 0x45;//E 入耳检测
    byte CMD_DEVICE_MEDIA_STREAM = 0x4D;//M外部音源接入

    /**
     * 主动设置的数据 
     */
    byte CMD_SET_DEVICE_VOL = 0x35;//'5' 设置设备音量参数 0新增减 1音量值
    /**
     * The ear selector here and in the next few commands uses 1 for left, 2 for right and 3 for
     * both, per the parameter notes.
     */
    byte CMD_SET_DEVICE_SOUND = 0x3B;//';' 设置提时音 参数 1左耳 2右耳 3双耳 后面跟7个bit 分别为频带参数 然后3个byte表示 时音鼠疫 0 成功 1 失败
    byte CMD_SET_DEVICE_SOUND_RESULT = 0x3C;//'<' 设置提时音 回复参数 0 成功 1 失败
    byte CMD_SET_DEVICE_COMFORT = 0x3D;//'=' 设置舒适音 1左耳 2右耳 3双耳 后面跟7个byte表示 (规格为八) 1语音 2环境音 3音乐 第一个byte无用
    byte CMD_SET_DEVICE_COMFORT_RESULT = 0x3E;//'>' 设置舒适音 回复参数 0成功 1 失败
    byte CMD_SET_DEVICE_SPEECH = 0x3F;//'?' 设置言语 1左耳 2 右耳 3双耳 后面跟21个byte表示 (规格为256) 分7组 第一个byte 不要,第二个字节为low b3为清晰度 第三个字节为high b2为声音硬朗程度
    byte CMD_SET_DEVICE_SPEECH_RESULT = 0x40;//'@' 设置言语 回复参数 0成功 1 失败
    byte CMD_WRITE_EEPROM = 0x51 ;//'Q' 写eeprom 参数 2位数据大小 2位起始地址 剩下位置数据
    byte CMD_WRITE_REG = 0x4F;//'O' 写reg 参数 2位数据大小 2位起始地址 剩下位置数据
    byte CMD_SET_DEVICE_MODE = 0x3A;//':' 其他
    byte CMD_SET_DEVICE_CHECK = 0x41;//'A' 开始检测 参数 无
    byte CMD_SET_DEVICE_VZJC = 0x42;//'B' 声音检测 参数 0x00耳机1 0x01耳机2
    byte CMD_SET_DEVICE_VZJC_OUT = 0x48;//'H' 检测输出  参数 0-3
    byte CMD_SET_DEVICE_TEST_OUT = 0x49;//'I' 产测播放  参数 0-1
    byte CMD_SET_DEVICE_DEBUG = 0x44;//'D' 设置debug数据 1打开 0关闭



    /**
     * Full 128-bit forms of 16-bit Bluetooth SIG UUIDs on the standard base UUID; only the 16-bit
     * part differs between entries.
     */
    String SERVICE_UUID = "0000FDB3-0000-1000-8000-00805F9B34FB";//主uuid
    String SERVICE_BAIDU_UUID = "0000FDC2-0000-1000-8000-00805F9B34FB";//百度uuid
    String NOTIFY_UUID = "0000FF18-0000-1000-8000-00805F9B34FB";
    String WRITE_UUID = "0000FF16-0000-1000-8000-00805F9B34FB";

    /**
     * OTA
     */
    String OTA_SERVICE_UUID = "0000ff12-0000-1000-8000-00805f9b34fb";
    String OTA_NOTIFY_UUID = "0000ff14-0000-1000-8000-00805f9b34fb";
    String OTA_WRITE_UUID = "0000ff15-0000-1000-8000-00805f9b34fb";
}
