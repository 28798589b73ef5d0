/*
 * Stand-in for the desktop PC client of the app (outside code that cannot be had). Run it as
 *
 *   java -cp stubs/pc/target/classes com.lorsalix.stubs.pc.PcClient wifi DIR [HOST]
 *       a PC on the Wi-Fi network (WifiPc) at HOST (127.0.0.2) that keeps backups under DIR
 *       until it is stopped;
 *   java -cp stubs/pc/target/classes com.lorsalix.stubs.pc.PcClient usb PORT DIR BACKUP|RESTORE MACHINE TYPES
 *       the PC over USB (UsbPc): joins the app listening on 127.0.0.1:PORT (waiting for it),
 *       asks what the phone holds of TYPES (e.g. CONTACT|HISTORY_SMS), has it back up or restore
 *       them as MACHINE with DIR as the PC's folder, and prints what the phone reports.
 */
package com.lorsalix.stubs.pc;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PcClient
{
    public static void main(String[] args) throws Exception
    {
        if(args.length >= 2 && args[0].equals("wifi"))
        {
            new WifiPc(new File(args[1]), "StubPC").start(args.length > 2 ? args[2] : "127.0.0.2");
            Thread.currentThread().join();
        }
        else if(args.length == 6 && args[0].equals("usb"))
        {
            UsbPc pc = new UsbPc(new File(args[2]));
            pc.connect(Integer.parseInt(args[1]), 300000);
            System.out.println("[pc] the phone holds " + pc.requestInfo(args[5]));
            System.out.println("[pc] result " + pc.work(args[3], args[4], args[5]));
            pc.close();
        }
        else
        {
            System.out.println("usage: PcClient wifi DIR [HOST] | PcClient usb PORT DIR BACKUP|RESTORE MACHINE TYPES");
            System.exit(2);
        }
    }

    /**
     * A report the phone sends on its work ([i16 code]: 1 start, 3/4 resume/suspend, 7 progress
     * [i64 current][i64 total], 16/17 success/fail [str32 detail], 5 end), as a line it prints;
     * null for anything else (11 heartbeat, 13 bye).
     */
    static String report(byte[] data, int nSize)
    {
        ByteBuffer in = ByteBuffer.wrap(data, 0, nSize).order(ByteOrder.LITTLE_ENDIAN);
        String strReport;
        switch(in.getShort())
        {
            case 1:  strReport = "start"; break;
            case 3:  strReport = "resume"; break;
            case 4:  strReport = "suspend"; break;
            case 5:  strReport = "end"; break;
            case 7:  strReport = "progress " + in.getLong() + "/" + in.getLong(); break;
            case 16: strReport = "success " + FileService.str(in); break;
            case 17: strReport = "fail " + FileService.str(in); break;
            default: return null;
        }
        System.out.println("[pc] phone: " + strReport);
        return strReport;
    }
}
