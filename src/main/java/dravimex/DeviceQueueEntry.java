package dravimex;

/**
 * One Bluetooth device in the app's queues; Flags is a bit set built from the QUEUE_FLAG_
 * constants and may hold several of them at once.
 */
public class DeviceQueueEntry {

    /**
     * Active quue flag bit.
     */
    static final int QUEUE_FLAG_ACTIVE = 0x00000001;

    /**
     * App list master device flag bit. Devices with this bit set on will be in the Master
     * Device list.
     */
    static final int QUEUE_FLAG_MASTER = 0x00000002;

    /**
     * Pending queue flag bit. Devices with this bit set will be in the Pending Devices queue.
     */
    static final int QUEUE_FLAG_PENDING = 0x00000004;

    /**
     * Playing queue flag bit. Devices with this bit set (in the Active queue) will be currently
     * playing.
     */
    static final int QUEUE_FLAG_PLAYING = 0x00000008;

    /**
     * Next queue flag bit. Devices with this bit set (in the Pending queue) wantes to start
     * plaback after the current device.
     */
    static final int QUEUE_FLAG_NEXT = 0x00000010;

    byte[] BdAddr = new byte[6];
    public int Flags;
    public String DeviceName;
    public Byte TryCount;
    public Byte DeviceType;

    public byte [] GetBdAddr()
    {
        return BdAddr;
    }
    
    /**
     * Copies exactly six bytes; a null argument leaves the address unchanged, and a shorter array
     * throws.
     */
    public void SetBdAddr(byte [] bd)
    {
        if(bd != null)
        {
            for(int i=0; i < 6; i++)
            {
                BdAddr[i] = bd[i];
            }
        }
    }
    
    /**
     * Byte-by-byte match of all six address bytes; false for null.
     */
    public boolean IsBdAddrEqual(byte [] bd)
    {
        if( (bd != null) 
                && (BdAddr[0] == bd[0]) 
                && (BdAddr[1] == bd[1]) 
                && (BdAddr[2] == bd[2])
                && (BdAddr[3] == bd[3])
                && (BdAddr[4] == bd[4])
                && (BdAddr[5] == bd[5]) )
        {
            return true;
        }
        
        return false;
    }
    
}
