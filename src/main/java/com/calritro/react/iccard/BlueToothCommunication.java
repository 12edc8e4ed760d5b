/*
 * Sends commands to a card reader over an input/output stream pair and decodes its replies.
 * formatsend wraps a request in a frame marked by FA FB FC FD and ending in 0xBB, and putdata
 * writes it. A background ReadThread then assembles the reply into the shared Response buffer
 * while HD100D_Read polls for completion, and formatrecv checks the frame and strips it. Most
 * public methods build a five-byte command starting with FF, which SCardTransmit tunnels inside a
 * 0x72 frame. SendData expects a bare 90 00, SendDataRe gathers multi-packet replies,
 * SendDataReApdu returns the raw reply, and the chunked writers split long payloads into 252-byte
 * packets. Each exchange resets and reuses the same shared fields, so calls must not overlap.
 */
package com.calritro.react.iccard;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * StatusCode supplies the status and error constants used here without qualification, such as
 * ERROR_HEAD and IFD_SendAgain. Constructing an instance starts the reader thread at once.
 */
public class BlueToothCommunication implements StatusCode {
    /**
     * True while a reply is awaited. The reader thread reads from the stream only while this is
     * true, and clears it once the frame length matches, which ends HD100D_Read's polling. It
     * starts out true, so the thread begins reading as soon as the constructor starts it.
     */
    private volatile boolean isRecording = true;
    private InputStream btInput = null;
    private OutputStream btOutput = null;


    /**
     * Becomes 1 once a chunk starting with the four marker bytes has been copied to the start of
     * Response. Later chunks are appended only while it is 1.
     */
    volatile int packageHead = 0;
    int rLength = 0;
    /**
     * Number of bytes of the current frame held in Response. It is compared with the length
     * declared in Response[4..5] to detect completion, and HD100D_Read returns it.
     */
    volatile int realLength = 0;
    /**
     * Holds the first reads of a frame until more than four bytes are on hand. This lets the
     * marker test see all four marker bytes even when the stream delivers them in pieces.
     */
    byte[] frameBuffer = new byte[1024];
    /**
     * 0 while frameBuffer is still collecting the opening bytes of a frame, 1 once they have been
     * passed on for the marker test.
     */
    volatile int frameHeader = 0;
    /**
     * Count of bytes held in frameBuffer. It is reset to 0 when a new chunk would overflow the
     * 1024-byte buffer.
     */
    volatile int frameHeaderlen = 0;
    /**
     * Assembly buffer shared by the reader thread and HD100D_Read. Its 2056 bytes bound the
     * largest frame the thread accepts; HD100D_Read further limits the copy to the caller's buffer
     * length.
     */
    byte[] Response = new byte[2056];
    /**
     * Set by closeDevice; the reader loop ends when it sees it true.
     */
    volatile boolean stopThread = false;
    ReadThread mReadThread = new ReadThread();

    /**
     * Keeps both streams and starts the reader thread immediately. Because isRecording begins
     * true, bytes arriving before the first request are already collected into Response. The next
     * HD100D_Read resets the counters before waiting.
     */
    public BlueToothCommunication(InputStream in, OutputStream out){
        btInput = in;
        btOutput = out;
        mReadThread.start();
    }

    /**
     * Waits for one complete reply frame and copies it to buffer. It resets the shared assembly
     * state, raises isRecording and sleeps in 20 ms steps until the reader thread lowers the flag.
     * After 500 steps, about ten seconds, it gives up. Returns the frame length, or -1 on timeout,
     * on an empty frame or on a frame longer than buffer. putdata is its caller here.
     */
    public int HD100D_Read(byte[] buffer, int size) {
        int receivedLength = 0;
        // The counters are reset before isRecording is raised. Because these fields are volatile,
        // the reader thread sees the cleared values by the time it sees the flag and starts
        // reading, rather than appending to counts left from the previous exchange.
        packageHead = 0;
        frameHeader = 0;
        frameHeaderlen = 0;
        rLength = 0;
        realLength = 0;
        isRecording = true;
        int num = 0;
        // The reader thread ends this wait by clearing isRecording; num counts the 20 ms sleeps
        // taken so far.
        while(isRecording){
            num++;
            try{
                Thread.sleep(20);
            }catch (InterruptedException e){
                e.printStackTrace();
            }
            // At the 501st step the flag is lowered here so the reader thread stops reading, and
            // num > 500 forces the -1 result below.
            if(num > 500){
                isRecording = false;
                break;
            }
        }
        // All three conditions must hold: bytes arrived, the wait did not time out, and the frame
        // fits the caller's array. putdata passes 1500 bytes, so any longer frame yields -1.
        if(realLength > 0 && num <= 500 && realLength <= buffer.length){
            System.arraycopy(Response,0,buffer,0,realLength);
            receivedLength = realLength;
        }else{
            receivedLength = -1;
        }
        return receivedLength;
    }


    /**
     * Background reader that lives as long as the object. On each pass it blocks on one stream
     * read and first gathers at least five opening bytes in frameBuffer. It starts a frame only if
     * those bytes begin with the four marker bytes, and appends later chunks to Response. It
     * clears isRecording once realLength equals the length declared in bytes 4 and 5 plus 5. End
     * of stream ends the thread; an IOException is printed and reading continues.
     */
    private class ReadThread extends Thread {
        @Override
        public void run() {
            super.run();
            byte[] readBuffer = new byte[1024];
            // While isRecording is false the loop keeps checking the flags without reading, so the
            // stream is left untouched between exchanges.
            while (!stopThread) {
                if(isRecording) {
                    try {
                        Arrays.fill(readBuffer,(byte)0);

                        // This read blocks until bytes arrive. closeDevice cannot interrupt it, so
                        // stopThread is only seen after the read returns.
                        int len = btInput.read(readBuffer);
                        // A negative count means end of stream. Leaving the loop ends the thread,
                        // and every later HD100D_Read then waits out its full timeout and returns
                        // -1.
                        if(len < 0) break;
                        // cycle jumps by len in one step, so for any positive len the body runs
                        // once per read and for zero it does not run.
                        for(int cycle = 0; cycle < len;  cycle += len){
                            // Still gathering the opening bytes of a frame: new bytes are appended
                            // to frameBuffer until more than four are held.
                            if(frameHeader == 0){
                                // If the new chunk would overflow frameBuffer, the collected bytes
                                // are discarded and this read is ignored, so gathering starts over
                                // with the next read.
                                if(len > frameBuffer.length - frameHeaderlen){
                                    frameHeaderlen = 0;
                                    break;
                                }
                                System.arraycopy(readBuffer,0,frameBuffer,frameHeaderlen,len);
                                frameHeaderlen+=len;
                                // Once five or more bytes are held, the whole collection replaces
                                // readBuffer and len, so the marker test below sees the frame
                                // start. Example: reads of 3 and 4 bytes give frameHeaderlen 3,
                                // then 7, and len becomes 7.
                                if(frameHeaderlen > 4){
                                    System.arraycopy(frameBuffer,0,readBuffer,0,frameHeaderlen);
                                    frameHeader = 1;
                                    len = frameHeaderlen;
                                }
                            }
                        }
                        // Only a chunk whose first four bytes are the marker starts a frame; while
                        // packageHead is 0 any other chunk is ignored. frameHeader stays 1, so the
                        // next read skips the gathering step and is tested directly.
                        if(packageHead == 0 && frameHeader == 1 && readBuffer[0] == (byte)0xFA
                                && readBuffer[1] == (byte)0xFB && readBuffer[2] == (byte)0xFC &&
                                readBuffer[3] == (byte)0xFD && len <= Response.length){
                            System.arraycopy(readBuffer,0,Response,0,len);
                            realLength += len;
                            packageHead = 1;
                        }else if(packageHead == 1 && len > 0 && len <= Response.length - realLength){
                            System.arraycopy(readBuffer,0,Response,realLength,len);
                            realLength = realLength + len;
                        }
                        int templen = 0;
                        int lowByte = 0;
                        int highByte = 0;

                        // Bytes 4 and 5 of Response carry the declared length, low byte first.
                        // Adding 256 turns a negative Java byte into its unsigned value 128..255.
                        if(Response[4] < 0){
                            lowByte = Response[4] + 256;
                        }else {
                            lowByte =  Response[4];
                        }

                        if(Response[5] < 0){
                            highByte = Response[5] + 256;
                        }else {
                            highByte = Response[5];
                        }

                        // The complete frame is the declared length plus 5. Example: a declared
                        // length of 0x0006 means the frame is complete at 11 bytes. Response may
                        // still hold an older frame before the first chunk is accepted, but
                        // realLength is then 0 and templen is at least 5, so this cannot match
                        // early.
                        templen = highByte * 256 + lowByte + 5;
                        // Completion requires realLength to land exactly on templen.
                        if(realLength == templen)
                        {
                            isRecording = false;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Builds a request frame in sd: the marker FA FB FC FD, a little-endian length equal to
     * datalen + 4, the command byte, datalen data bytes, an XOR checksum and the tail 0xBB.
     * Returns the frame size, datalen + 9. Example: cmd 0x74 with one data byte gives length bytes
     * 05 00, a checksum of 05 ^ 00 ^ 74 ^ data[0], and a 10-byte frame. sd must have room for
     * datalen + 9 bytes and data must hold datalen bytes.
     */
    public int formatsend(byte[] sd, byte cmd, byte[] data, int datalen) {
        int index=0, msgLen = datalen;
        int len = msgLen +7;
        sd[index++]=(byte)0xFA;
        sd[index++]=(byte)0xFB;
        sd[index++]=(byte)0xFC;
        sd[index++]=(byte)0xFD;
        sd[index++] = (byte)((msgLen+4) % 256);
        sd[index++] = (byte)((msgLen+4) / 256);
        sd[index++]=cmd;
        for(int i=0; i<msgLen; i++) sd[7+i] = data[i];
        byte checksum = 0;
        len = 7+msgLen;
        int i;
        // The checksum covers indexes 4 through datalen + 6: both length bytes, the command byte
        // and the data, but not the marker.
        for(i=4; i<msgLen+4+3; i++) {
            checksum ^= sd[i];
        }
        sd[len++] = checksum;
        sd[len++] =(byte)0xBB;
        return len;
    }

    /**
     * Checks a reply frame in data1 and copies its payload into response. Layout: marker at 0..3,
     * little-endian length len at 4..5, status at 6, len - 4 payload bytes from 7, XOR checksum at
     * len + 3 and 0xBB at len + 4, so the frame spans len + 5 bytes. Returns the payload length, a
     * mapped code when the status byte is nonzero, or ERROR_HEAD, ERROR_LEN, ERROR_XOR or
     * ERROR_TAIL. Example: len 6 means 11 bytes, with payload at 7..8, a checksum at 9 over bytes
     * 4..8, tail at 10 and result 2.
     */
    int formatrecv(byte[] data1, int recvdlen, byte[] response) {
        long len;
        int status;
        int i = 0;
        if (data1[i] != (byte) 0xFA || data1[i+1] != (byte) 0xFB || data1[i+2] != (byte) 0xFC || data1[i+3] != (byte) 0xFD) /* check if its a header of a frame */
        {
            return ERROR_HEAD;
        }
        i+=4;
        long lowbyte = 0;
        long highbyte = 0;
        if(data1[i]<0){
            lowbyte = data1[i]+256;
        }else{
            lowbyte = data1[i];
        }
        if(data1[i+1]<0){
            highbyte=data1[i+1]+256;
        }else{
            highbyte=data1[i+1];
        }
        len = lowbyte + 256*highbyte;
        // Below 4 the payload length len - 4 would be negative.
        if (len < 4L) return ERROR_LEN;
        // Both the received count and the array must cover all len + 5 bytes before any of the
        // indexing below is done.
        if (len + 5 > recvdlen || len + 5 > data1.length) return ERROR_LEN;
        i+=2;
        // A nonzero status byte ends parsing before the payload, checksum and tail are looked at.
        // 0xA7 maps to IFD_SendAgain, which putdata answers by writing the same frame again.
        if (data1[i] != (byte) 0x00) { /* check Status */
            switch (data1[i]) {
                case (byte) 0xA7:
                    status = IFD_SendAgain;
                    break;
                case (byte) 0xF6:
                    status = IFD_TypeB_attrib_Error;
                    break;
                case (byte) 0xF7:
                    status = IFD_TypeB_Find_Error;
                    break;
                case (byte) 0xF8:
                    status = IFD_M1_Auth_Error;
                    break;
                case (byte) 0xF9:
                    status = IFD_TypeA_RATS_Error;
                    break;
                case (byte) 0xFA:
                    status = IFD_TypeA_Select_Error;
                    break;
                case (byte) 0xFB:
                    status = IFD_TypeA_Anticoll_Error;
                    break;
                case (byte) 0xFC:
                    status = IFD_TypeA_MoreCard_Error;
                    break;
                case (byte) 0xFD:
                    status = IFD_TypeA_Find_Error;
                    break;
                case (byte) 0xFE:
                    // 0xFE yields -13, and any status byte not listed yields -12.
                    status = -13;
                    break;
                default:
                    status = -12;
                    break;
            }
            return status;
        }
        i++;
        // The payload must fit the caller's response array, or ERROR_LEN is returned before
        // anything is copied.
        if (len - 4 > response.length) return ERROR_LEN;
        for (int index = 0; index < len - 4; index++)
            response[index] = data1[i++];
        byte checksum = 0;
        // XOR over indexes 4 through len + 2 (the length bytes, the status byte and the payload),
        // compared with the byte at len + 3.
        for (int cycle = 4; cycle < 4 + len - 1; cycle++) {
            checksum ^= data1[cycle];
        }
        // The payload has already been copied into response at this point, so when ERROR_XOR or
        // ERROR_TAIL is returned the array still holds those bytes.
        if (data1[(int) (4 + len - 1)] != checksum)
            return ERROR_XOR;
        // After the copy loop i stands on the checksum position len + 3; one step more reaches the
        // tail byte.
        i++;
        if (data1[i] !=(byte) 0xBB) return ERROR_TAIL;
        return (int) (len - 4);
    }

    /**
     * Writes one complete frame, waits for the reply through HD100D_Read and decodes it into
     * recvdata1 with formatrecv. While the decoded status is IFD_SendAgain, the same frame is
     * written again. Returns formatrecv's result, ERROR_SEND if a write throws, -105 if the first
     * reply never arrives and -110 if a repeated one does not.
     */
    int putdata(byte[] sendbuff, int datalen, byte[] recvdata1){
        int count = 4;
        int nread = 0;
        int i = 0, re;
        // Only the first datalen bytes of sendbuff are written; callers build frames in larger
        // zero-filled arrays of 132 or 1060 bytes.
        byte[] senddata=new byte[datalen];
        System.arraycopy(sendbuff, 0, senddata, 0, datalen);
        try {
            btOutput.write(senddata);
        }catch (IOException e){
            e.printStackTrace();
            return ERROR_SEND;
        }

        // 1500 bytes is the largest frame HD100D_Read hands back here; a longer reply becomes -1
        // and so -105.
        byte[] receiveBuffer = new byte[1500];
        nread = HD100D_Read(receiveBuffer,nread);
        if(nread >= 0) {
            re = formatrecv(receiveBuffer, nread, recvdata1);
            // i counts resends. With count 4 there are at most five writes in total, and if the
            // last reply still asks for a resend, IFD_SendAgain is returned as the result.
            while((i < count) && (re == IFD_SendAgain)){
                try {
                    btOutput.write(senddata);
                }catch (IOException e){
                    e.printStackTrace();
                    return ERROR_SEND;
                }
                // The buffer is cleared before the next reply so bytes of the previous frame
                // cannot remain past the new frame's end.
                Arrays.fill(receiveBuffer,(byte)0);
                nread = HD100D_Read(receiveBuffer,nread);
                if(nread >= 0) {
                    re = formatrecv(receiveBuffer, nread, recvdata1);
                    i++;
                }else{
                    return -110;
                }
            }
        }else {
            return -105;
        }
        return re;
    }

    /**
     * Only raises stopThread. The reader thread notices it at its next loop check, which may wait
     * until a pending blocking read returns. The streams themselves are not touched here.
     */
    public void closeDevice() {
        stopThread = true;
    }

    /**
     * Sends command 0x74 with the single data byte 0x0D, the same frame ICC_Reader_pre_PowerOn
     * builds for slot byte 0x0D. The reply payload lands in response, and putdata's value is
     * returned.
     */
    int icc_reader_pre_powerOn(byte[] response){
        byte[] sd=new byte[132], data=new byte[32];
        int datalen=1, len, re;
        data[0] = 0x0D;
        len=formatsend(sd, (byte) 0x74, data, datalen);
        re=putdata(sd,len,response);
        return re;
    }

    /**
     * Wraps a command APDU in a 0x72 frame whose first data byte comes from the slot number: 0x01
     * gives 0x0C, and 0x11 through 0x14 give 0x0D through 0x10. Any other slot leaves that byte at
     * 0 from the fresh array. The APDU follows, so datalen is its length plus one, and the APDU
     * may be at most 1023 bytes to fit data.
     */
    public int hd_application(byte ICC_Slot_No, int lengthofcommandapdu, byte[] commandapdu, byte[] responseapdu){
        byte [] sd=new byte[1060],data=new byte[1024];
        Arrays.fill(sd,(byte)0);
        int len, datalen=lengthofcommandapdu+1, re;
        if(ICC_Slot_No == 0x01){
            data[0] = 0x0C;
        }else if(ICC_Slot_No == 0x11){
            data[0] = 0x0D;
        }else if(ICC_Slot_No == 0x12){
            data[0] = 0x0E;
        }else if(ICC_Slot_No == 0x13){
            data[0] = 0x0F;
        }else if(ICC_Slot_No == 0x14){
            data[0] = 0x10;
        }
        for(int index = 0; index < lengthofcommandapdu; index++){
            data[index+1] = commandapdu[index];
        }
        len=formatsend(sd, (byte)0x72, data ,datalen);
        re = putdata(sd,len,responseapdu);
        return re;
    }

    /**
     * Sends FF 52 00 01 00 through SendDataRe, so the reply may span several packets; returns the
     * gathered byte count or -1. These are the same five bytes ICC_Reader_versionNum_HID sends.
     */
    public int readVersionInformation(byte[] versionInformation) {
        byte[] t_ArrComSend = new byte[256];
        Arrays.fill(t_ArrComSend,(byte)0);
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = (byte)0x52;
        t_ArrComSend[2] = 0x00;
        t_ArrComSend[3] = 0x01;
        t_ArrComSend[4] = 0x00;
        return SendDataRe(t_ArrComSend, 5,versionInformation);
    }

    /**
     * Sends FF 31 00 00 00 through SendData. Returns 0 only for a reply of exactly 90 00, -2 for
     * any other reply and -1 if the transfer fails. ICC_Reader_Beep_HID sends the same bytes.
     */
    public int BeepCtrl()
    {
        byte[] t_ArrComSend = new byte[256];
        Arrays.fill(t_ArrComSend,(byte)0);
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = (byte)0x31;
        t_ArrComSend[2] = 0x00;
        t_ArrComSend[3] = 0x00;
        t_ArrComSend[4] = 0x00;
        return SendData(t_ArrComSend, 5);
    }

    /**
     * Reads with FF 14 11 01 00 through SendDataRe. The parameter named Response shadows the field
     * of the same name, so the data goes to the caller's array and not the shared frame buffer.
     */
    public int ICC_Reader_SignedPublicKeysRead_HID(byte[] Response)
    {
        byte[] t_ArrComSend = new byte[256];
        Arrays.fill(t_ArrComSend,(byte)0);
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = (byte)0x14;
        t_ArrComSend[2] = 0x11;
        t_ArrComSend[3] = 0x01;
        t_ArrComSend[4] = 0x00;
        return SendDataRe(t_ArrComSend, 5, Response);
    }

    /**
     * Splits t_IntLen bytes into packets of at most 252 data bytes and sends each with SendData as
     * FF 14 10 and a count byte. The body that follows is a packet number, a two-byte big-endian
     * chunk length and the chunk. The body length byte is the chunk size plus 3, so a full packet
     * carries 0xFF (255) and is 260 bytes on the wire. Stops at the first -1 or -2; otherwise
     * returns the last SendData result, 0 on success.
     */
    public int ICC_Reader_SignedPublicKeysWrite_HID(byte[] t_ArrSignedPublicKeys, int t_IntLen,
                                                    byte[] Response)
    {
        byte[] t_ArrComSend = new byte[1024];
        Arrays.fill(t_ArrComSend,(byte)0);
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = (byte)0x14;
        t_ArrComSend[2] = 0x10;
        // Packet count is the number of whole 252-byte blocks plus one when t_IntLen is nonzero.
        // For 600 bytes: 600 / 252 = 2 with remainder 96, so two full packets and one of 96 bytes.
        // For 504 the count is also 3 and the last packet carries 0 data bytes. For 0 the count is
        // 0 and one packet numbered 0 with no data is sent.
        int t_IntCount = t_IntLen / 252;
        int t_IntLast = t_IntLen % 252;
        if(t_IntLen != 0)
        {
            t_IntCount += 1;
        }
        // Byte 3 carries the total packet count for every packet; each packet's own 1-based number
        // goes in byte 5.
        t_ArrComSend[3] = (byte)t_IntCount;

        int t_Re = 0;
        int i=0,j=0;
        for(i=0 ; i<(t_IntCount-1) ; i++)
        {
            // 0xFF is 252 data bytes plus the 3 bytes of packet number and length; bytes 6 and 7,
            // 00 FC, are the chunk length 252.
            t_ArrComSend[4] = (byte)0xFF;
            t_ArrComSend[5] = (byte)(i+1);
            t_ArrComSend[6] = 0x00;
            t_ArrComSend[7] = (byte)0xFC;
            for(j=0 ; j<252 ; j++)
            {
                t_ArrComSend[j + 8] = t_ArrSignedPublicKeys[(i*252) + j];
            }
            // (byte)0xFF reads as -1 in Java, so 256 is added: -1 + 5 + 256 = 260 bytes to send.
            t_Re = SendData(t_ArrComSend, ((t_ArrComSend[4]<0))?(t_ArrComSend[4]+5+256):(t_ArrComSend[4]+5));
            if(t_Re == -1)
            {
                return -1;
            }
            else if(t_Re == -2)
            {
                return -2;
            }
        }
        i = (t_IntCount-1);
        // The final chunk holds 0 to 251 bytes, so its body length byte can exceed 127 and read as
        // negative. The same correction applies: 200 data bytes give body 203, stored as -53, and
        // a sent length of -53 + 5 + 256 = 208.
        t_ArrComSend[4] = (byte)(t_IntLast + 3);
        t_ArrComSend[5] = (byte)(i+1);
        t_ArrComSend[6] = (byte)((t_IntLast>>8) & 0x0FF);
        t_ArrComSend[7] = (byte)(t_IntLast & 0x0FF);
        for(j=0 ; j<t_IntLast ; j++)
        {
            t_ArrComSend[j + 8] = t_ArrSignedPublicKeys[(i*252) + j];
        }
        t_Re = SendData(t_ArrComSend, ((t_ArrComSend[4]<0))?(t_ArrComSend[4]+5+256):(t_ArrComSend[4]+5));
        if(t_Re == -1)
        {
            return -1;
        }
        else if(t_Re == -2)
        {
            return -2;
        }
        return t_Re;
    }

    /**
     * Sends a command and collects a reply that may arrive in several packets. Each reply packet
     * begins with a 4-byte header whose byte 0 is the total packet count and byte 1 the packet
     * number, and the data after the header is appended to t_ArrGetData. Between packets, byte 3
     * of the command is incremented to request the next one, until number equals total. Returns
     * the total data length, or -1 on transfer failure, on a packet that does not fit, on fewer
     * than 2 data bytes, or on a bare two-byte status other than 90 00.
     */
    private int SendDataRe(byte[] t_ArrSendData, int t_DataLen, byte[] t_ArrGetData)
    {
        int i=0,j=0;
        int lResult = 0;
        int t_IntBufAll=0, t_IntBufCount=0, t_IntReLen=0;
        byte[] RecvBuf = null;
        RecvBuf = new byte[2048];    // receive buffer
        // One-element array so SCardTransmit can hand back the reply length; SCardTransmit only
        // writes it, so the initial value does not limit anything.
        int[] RecvLen = new int[1];
        RecvLen[0] = RecvBuf.length;
        do
        {
            Arrays.fill(RecvBuf,(byte)0);
            lResult = SCardTransmit(t_ArrSendData, t_DataLen, RecvBuf, RecvLen);
            if(lResult < 0)
            {
                return -1;
            }
            // Both header bytes are kept as signed values. The loop ends when they are equal, so a
            // single-packet reply with equal bytes 0 and 1 ends after one pass.
            t_IntBufAll = RecvBuf[0];
            t_IntBufCount = RecvBuf[1];
            // Each packet must hold at least its 4-byte header, and the data already gathered plus
            // this packet's data must fit t_ArrGetData.
            if(RecvLen[0] < 4 || RecvLen[0] > RecvBuf.length
                    || t_IntReLen + (RecvLen[0] - 4) > t_ArrGetData.length)
            {
                return -1;
            }
            // Example: packets of 100 and 50 reply bytes add 96 and 46 data bytes, stored at 0..95
            // and 96..141, and 142 is returned.
            t_IntReLen += (RecvLen[0] - 4);
            // j keeps its position so each packet is appended after the previous one
            for(i=0 ; j<t_IntReLen ; i++,j++)
            {
                t_ArrGetData[j] = RecvBuf[i + 4];
            }
            // This changes the caller's command array. The read commands start byte 3 at 01, so it
            // counts 1, 2, 3 across the packets requested.
            t_ArrSendData[3] += 1;
        }while(t_IntBufAll != t_IntBufCount);
        if(t_IntReLen < 2)
        {
            return -1;
        }
        byte[] t_ArrTemp = null;
        t_ArrTemp = new byte[2];
        // The last two gathered bytes are treated as the status word, with 90 00 as the success
        // value.
        t_ArrTemp[0] = t_ArrGetData[t_IntReLen-2];
        t_ArrTemp[1] = t_ArrGetData[t_IntReLen-1];
        String t_StrTemp2 = "";
        for(i=0 ; i<2 ; i++){
            t_StrTemp2 += String.format("%02X",t_ArrTemp[i]);
        }
        // Only a reply made of nothing but a non-90 00 status is rejected; longer replies are
        // returned whatever their last two bytes are.
        if((!t_StrTemp2.equals("9000")) && (t_IntReLen == 2))
        {
            return -1;
        }
        return t_IntReLen;
    }

    /**
     * Sends a command that expects no data back, where success means the whole reply is exactly
     * the two bytes 90 00. Returns 0 on success, -1 when the transfer fails and -2 for any other
     * reply, including an empty one.
     */
    private int SendData(byte[] t_ArrComSend,int t_DataLen)
    {
        int i=0;
        int lResult = 0;
        String t_Str1 = "";
        String t_Str2 = "";
        byte[] RecvBuf = null;
        RecvBuf = new byte[2048];    // receive buffer
        int[] RecvLen = new int[1];
        RecvLen[0] = RecvBuf.length;

        // A negative length has 256 added, mapping a length computed from a negative byte back
        // into the unsigned range.
        lResult = SCardTransmit(t_ArrComSend, ((t_DataLen<0)?(t_DataLen+256):(t_DataLen)), RecvBuf, RecvLen);
        if(lResult < 0)
        {
            return -1;
        }

        // Each reply byte becomes two uppercase hex digits, so {0x90, 0x00} gives "9000" and any
        // reply longer or shorter than two bytes fails the compare.
        for(i=0 ; i<RecvLen[0] ; i++)
        {
            t_Str1 = String.format("%02X",RecvBuf[i]);
            t_Str2 = t_Str2 + t_Str1;
        }

        if(!t_Str2.equals("9000"))
        {
            return -2;
        }

        return 0;
    }

    /**
     * Tunnels a command through the reader as a 0x72 frame with first data byte 0x0C, the value
     * hd_application uses for slot 0x01. The decoded payload goes to responseapdu, and its length,
     * or putdata's error or status value, is both returned and stored in RecvLen[0].
     * lengthofcommandapdu may be at most 1023 bytes to fit data.
     */
    public int SCardTransmit(byte[] commandapdu, int lengthofcommandapdu, byte[] responseapdu, int[] RecvLen)
    {
        byte [] sd=new byte[1060],data=new byte[1024];
        Arrays.fill(sd,(byte)0);
        int len, datalen=lengthofcommandapdu+1, re;

        data[0] = 0x0C;
        for(int index = 0; index < lengthofcommandapdu; index++){
            data[index+1] = commandapdu[index];
        }
        len=formatsend(sd, (byte)0x72, data ,datalen);
        re = putdata(sd,len,responseapdu);
        RecvLen[0] = re;
        return re;
    }

    /**
     * Reads with FF 50 00 01 00 through SendDataRe into the caller's array.
     */
    public int ICC_Reader_CARInfo_HID(byte[] t_ArrGetData)
    {
        byte[] t_ArrComSend = new byte[256];
        Arrays.fill(t_ArrComSend,(byte)0);
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x50;
        t_ArrComSend[2] = 0x00;
        t_ArrComSend[3] = 0x01;
        t_ArrComSend[4] = 0x00;
        return SendDataRe(t_ArrComSend, 5, t_ArrGetData);
    }

    /**
     * Sends command 0x20 with no data: a 9-byte frame with length bytes 04 00 and checksum 04 ^ 00
     * ^ 20.
     */
    public int PICC_Reader_pre_PowerOn(byte[] response) {
        byte[] sd=new byte[132], data=new byte[32];
        int len,re;
        int datalen=0;
        len=formatsend(sd,(byte)0x20,data,datalen);
        re=putdata(sd,len,response);
        return re;
    }

    /**
     * Sends command 0x74 with the slot byte passed through unchanged, unlike the slot mapping in
     * hd_application.
     */
    public int ICC_Reader_pre_PowerOn(byte ICC_Slot_No, byte[] response)
    {
        byte[] sd=new byte[132], data=new byte[32];
        int len,re;
        int datalen=1;
        data[0] = ICC_Slot_No;
        len=formatsend(sd, (byte)0x74, data, datalen);
        re=putdata(sd,len,response);
        return re;
    }


    /**
     * Same as hd_application, but the APDU arrives as a hex string that HexString2Bytes converts
     * two characters per byte. A trailing odd character is dropped because the byte count is
     * length / 2. Example: "00A4040000" gives 5 APDU bytes and datalen 6.
     */
    public int ICC_Reader_Application_HID(byte ICC_Slot_No, String Command_APDU, byte[] Response_APDU)
    {
        byte [] sd=new byte[1060],data=new byte[1024];
        Arrays.fill(sd,(byte)0);
        int len, datalen, re;
        byte[] commandapdu = HexString2Bytes(Command_APDU);
        int lengthofcommandapdu = Command_APDU.length()/2;
        datalen = lengthofcommandapdu + 1;
        if(ICC_Slot_No == 0x01){
            data[0] = 0x0C;
        }else if(ICC_Slot_No == 0x11){
            data[0] = 0x0D;
        }else if(ICC_Slot_No == 0x12){
            data[0] = 0x0E;
        }else if(ICC_Slot_No == 0x13){
            data[0] = 0x0F;
        }else if(ICC_Slot_No == 0x14){
            data[0] = 0x10;
        }
        for(int index = 0; index < lengthofcommandapdu; index++){
            data[index+1] = commandapdu[index];
        }
        len=formatsend(sd, (byte)0x72, data ,datalen);
        re = putdata(sd,len,Response_APDU);
        return re;
    }

    /**
     * Single transfer whose reply is returned unchanged, including its 4-byte packet header.
     * Callers therefore read data from offset 4, or, in GetPass, inspect byte 2. Returns the reply
     * length, or -1 on failure or when the reply would not fit t_ArrGetData.
     */
    private int SendDataReApdu(byte[] t_ArrComSend, int t_DataLen, byte[] t_ArrGetData){
        int lResult = 0;
        int i = 0;
        byte[] RecvBuf = null;
        RecvBuf = new byte[2048];    // receive buffer
        int[] RecvLen = new int[1];
        RecvLen[0] = RecvBuf.length;

        lResult = SCardTransmit(t_ArrComSend, t_DataLen, RecvBuf, RecvLen);
        if(lResult < 0)
        {
            return -1;
        }

        if(RecvLen[0] > RecvBuf.length || RecvLen[0] > t_ArrGetData.length)
        {
            return -1;
        }
        for(i=0 ; i<RecvLen[0] ; i++)
        {
            t_ArrGetData[i] = RecvBuf[i];
        }
        return RecvLen[0];
    }

    /**
     * Reads with FF 10 11 01 00 and compacts the reply: bytes 2 to 21 are copied except positions
     * 5, 6, 12 and 13, leaving 16 bytes. The skipped pairs, with positions 0 and 1, line up with
     * the two-byte lengths DeviceInfoWrite places before its 3-, 5- and 8-byte fields. The result
     * subtracts those 6 bytes from SendDataRe's count, so a 22-byte reply yields 16.
     */
    public int ICC_Reader_DeviceInfoRead_HID(byte[] t_ArrGetData)
    {
        byte[] t_ArrComSend = new byte[256];
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x10;
        t_ArrComSend[2] = 0x11;
        t_ArrComSend[3] = 0x01;
        t_ArrComSend[4] = 0x00;
        byte[]t_ArrTemp = new byte[256];
        int t_Re = SendDataRe(t_ArrComSend, 5, t_ArrTemp);

        int i=0,j=0;
        for(i=2,j=0 ; (i<22) && (j<16) ; i++)
        {
            if((i != 5) && (i != 6) && (i != 12) && (i != 13))
            {
                t_ArrGetData[j++] = t_ArrTemp[i];
            }
        }
        return t_Re-6;
    }

    /**
     * Reads with FF 1B 11 and t_IntType in byte 3, the byte SendDataRe increments for each further
     * packet it requests.
     */
    public int ICC_Reader_AgencyNumRead_HID(int t_IntType, byte[] t_ArrGetData)
    {
        byte[] t_ArrComSend = new byte[256];
        Arrays.fill(t_ArrComSend,(byte)0);
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x1B;
        t_ArrComSend[2] = 0x11;
        t_ArrComSend[3] = (byte)t_IntType;
        t_ArrComSend[4] = 0x00;

        return SendDataRe(t_ArrComSend, 5, t_ArrGetData);
    }

    /**
     * Single packet: body length 0x0F is 15, made of packet number 1, the length 00 0C and 12
     * bytes from t_ArrSendAgency, which must hold at least 12. The sent length is 15 + 5 = 20.
     */
    public int ICC_Reader_AgencyNumWrite_HID(byte[] t_ArrSendAgency, int t_IntType, byte[] Response)
    {
        byte[] t_ArrComSend = new byte[256];
        Arrays.fill(t_ArrComSend,(byte)0);
        int t_IntPinLen = 0;
        t_IntPinLen = 12;
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x1B;
        t_ArrComSend[2] = 0x10;
        t_ArrComSend[3] = (byte)t_IntType;
        t_ArrComSend[4] = (byte)(0x0F);
        t_ArrComSend[5] = 0x01;
        t_ArrComSend[6] = (byte) (((byte)0x00 & 0x0FF));
        t_ArrComSend[7] = (byte)0x0C;

        int i=0;
        for(i=0 ; i<t_IntPinLen ; i++)
        {
            t_ArrComSend[i+8] = t_ArrSendAgency[i];
        }

        return SendData(t_ArrComSend, ((t_ArrComSend[4]<0)?(t_ArrComSend[4]+5+256):(t_ArrComSend[4]+5)));
    }

    /**
     * Same shape as AgencyNumWrite with 15 bytes from t_ArrTerminalNo: body length 0x12 is 18 and
     * 23 bytes are sent under FF 1C 10.
     */
    public int ICC_Reader_TerminalNoWrite_HID(byte[] t_ArrTerminalNo, int t_IntType, byte[] Response)
    {
        byte[] t_ArrComSend = new byte[256];
        Arrays.fill(t_ArrComSend,(byte)0);
        int t_IntPinLen = 0;
        t_IntPinLen = 15;
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x1C;
        t_ArrComSend[2] = 0x10;
        t_ArrComSend[3] = (byte)t_IntType;
        t_ArrComSend[4] = (byte)(0x12);
        t_ArrComSend[5] = 0x01;
        t_ArrComSend[6] = (byte)0x00;
        t_ArrComSend[7] = (byte)0x0F;

        int i=0;
        for(i=0 ; i<t_IntPinLen ; i++)
        {
            t_ArrComSend[i+8] = t_ArrTerminalNo[i];
        }
        return SendData(t_ArrComSend, ((t_ArrComSend[4]<0)?(t_ArrComSend[4]+5+256):(t_ArrComSend[4]+5)));
    }

    /**
     * Reads with FF 1C 11 and t_IntType in byte 3 through SendDataRe.
     */
    public int ICC_Reader_TerminalNoRead_HID(int t_IntType, byte[] Response)
    {
        byte[] t_ArrComSend = new byte[256];
        Arrays.fill(t_ArrComSend,(byte)0);

        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x1C;
        t_ArrComSend[2] = 0x11;
        t_ArrComSend[3] = (byte)t_IntType;
        t_ArrComSend[4] = (byte)(0x00);
        return SendDataRe(t_ArrComSend, 5, Response);
    }

    /**
     * Sends only a 16-byte key: body length 0x13 is 19 (3 + 16), and 24 bytes go out under FF 1D
     * 10. Any other length returns -1 without a transfer, the same value SendData uses for a
     * failed transfer.
     */
    public int ICC_Reader_MasterKeyWrite_HID(byte[] t_ArrMasterKey, int t_IntType, byte[] Response)
    {
        byte[] t_ArrComSend = new byte[256];
        Arrays.fill(t_ArrComSend,(byte)0);
        int t_IntPinLen = 0;
        int t_Re = -1;
        if(t_ArrMasterKey.length == 16)
        {
            t_IntPinLen = t_ArrMasterKey.length;
            t_ArrComSend[0] = (byte)0xFF;
            t_ArrComSend[1] = 0x1D;
            t_ArrComSend[2] = 0x10;
            t_ArrComSend[3] = (byte)t_IntType;
            t_ArrComSend[4] = (byte)(0x13);
            t_ArrComSend[5] = 0x01;
            t_ArrComSend[6] = (byte)0x00;
            t_ArrComSend[7] = (byte)0x10;

            int i=0;
            for(i=0 ; i<t_IntPinLen ; i++)
            {
                t_ArrComSend[i+8] = t_ArrMasterKey[i];
            }
            t_Re = SendData(t_ArrComSend, ((t_ArrComSend[4]<0)?(t_ArrComSend[4]+5+256):(t_ArrComSend[4]+5)));
        }
        return t_Re;
    }

    /**
     * Same as the master-key write under FF 1E 10. The body length is computed as 16 + 3 = 19 and
     * byte 7 holds the key length 16.
     */
    public int ICC_Reader_PINKeyWrite_HID(byte[] t_PINKey, int t_IntType, byte[] Response){
        byte[] t_ArrComSend = new byte[256];
        Arrays.fill(t_ArrComSend,(byte)0);
        int t_IntPinLen = 0;
        int t_Re = -1;
        if(t_PINKey.length == 16)
        {
            t_IntPinLen = t_PINKey.length;
            t_ArrComSend[0] = (byte)0xFF;
            t_ArrComSend[1] = 0x1E;
            t_ArrComSend[2] = 0x10;
            t_ArrComSend[3] = (byte)t_IntType;
            t_ArrComSend[4] = (byte)((byte)(t_IntPinLen) + 3);
            t_ArrComSend[5] = 0x01;
            t_ArrComSend[6] = (byte)(0x00 & 0xFF);
            t_ArrComSend[7] = (byte)t_IntPinLen;

            int i=0;
            for(i=0 ; i<t_IntPinLen ; i++)
            {
                t_ArrComSend[i+8] = t_PINKey[i];
            }
            t_Re = SendData(t_ArrComSend, ((t_ArrComSend[4]<0)?(t_ArrComSend[4]+5+256):(t_ArrComSend[4]+5)));

        }
        return t_Re;
    }

    /**
     * Accepts only an 8-byte key: body length 11 and 16 bytes sent under FF 1F 10; any other
     * length returns -1.
     */
    public int ICC_Reader_MacKeyWrite_HID(byte[] t_MacKey, int t_IntType, byte[] Response)
    {
        byte[] t_ArrComSend = new byte[256];
        Arrays.fill(t_ArrComSend,(byte)0);
        int t_IntPinLen = 0;
        int t_Re = -1;
        if(t_MacKey.length == 8)
        {
            t_IntPinLen = t_MacKey.length;
            t_ArrComSend[0] = (byte)0xFF;
            t_ArrComSend[1] = 0x1F;
            t_ArrComSend[2] = 0x10;
            t_ArrComSend[3] = (byte)t_IntType;
            t_ArrComSend[4] = (byte)((byte)(t_IntPinLen) + 3);
            t_ArrComSend[5] = 0x01;
            t_ArrComSend[6] = (byte)(0x00 & 0xFF);
            t_ArrComSend[7] = (byte)t_IntPinLen;

            int i=0;
            for(i=0 ; i<t_IntPinLen ; i++)
            {
                t_ArrComSend[i+8] = t_MacKey[i];
            }
            t_Re = SendData(t_ArrComSend, ((t_ArrComSend[4]<0)?(t_ArrComSend[4]+5+256):(t_ArrComSend[4]+5)));
        }
        return t_Re;
    }

    /**
     * Single packet with body 0x17 (23 bytes): packet number 1, then three fields each preceded by
     * a two-byte big-endian length. These are 00 03 plus 3 vendor bytes, 00 05 plus 5 batch bytes,
     * and 00 08 plus 8 terminal bytes, giving 1 + 5 + 7 + 10 = 23. With the 5-byte header that is
     * 0x1C = 28 bytes sent.
     */
    public int ICC_Reader_DeviceInfoWrite_HID(byte[] VendorNum, byte[] BatchNum, byte[] TerminalNum,
                                              byte[] Response)
    {
        byte[] t_ArrComSend = new byte[256];
        Arrays.fill(t_ArrComSend,(byte)0);
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x10;
        t_ArrComSend[2] = 0x10;
        t_ArrComSend[3] = 0x01;
        t_ArrComSend[4] = (byte)(0x17);
        t_ArrComSend[5] = 0x01;
        t_ArrComSend[6] = 0x00;
        t_ArrComSend[7] = 0x03;

        int i=0;
        for(i=0 ; i<3 ; i++)
        {
            t_ArrComSend[i+8] = VendorNum[i];
        }
        t_ArrComSend[11] = 0x00;
        t_ArrComSend[12] = 0x05;

        for(i=0 ; i<5 ; i++)
        {
            t_ArrComSend[i+13] = BatchNum[i];
        }
        t_ArrComSend[18] = 0x00;
        t_ArrComSend[19] = 0x08;
        for(i=0 ; i<8 ; i++)
        {
            t_ArrComSend[i+20] = TerminalNum[i];
        }

        return SendData(t_ArrComSend, 0x1C);
    }

    /**
     * Only a 4-byte t_ArrDateTime is sent: body 7 and 12 bytes under FF 24 10; any other length
     * returns -1.
     */
    public int ICC_Reader_DateTimeWrite_HID(byte[] t_ArrDateTime, byte[] Response)
    {
        byte[] t_ArrComSend = new byte[256];
        Arrays.fill(t_ArrComSend,(byte)0);
        int t_IntPinLen = 0;
        int t_Re = -1;
        if(t_ArrDateTime.length == 4)
        {
            t_IntPinLen = t_ArrDateTime.length;
            t_ArrComSend[0] = (byte)0xFF;
            t_ArrComSend[1] = 0x24;
            t_ArrComSend[2] = 0x10;
            t_ArrComSend[3] = 0x01;
            t_ArrComSend[4] = (byte)(0x07);
            t_ArrComSend[5] = 0x01;
            t_ArrComSend[6] = (byte)0x00;
            t_ArrComSend[7] = (byte)t_IntPinLen;

            int i=0;
            for(i=0 ; i<t_IntPinLen ; i++)
            {
                t_ArrComSend[i+8] = t_ArrDateTime[i];
            }
            t_Re = SendData(t_ArrComSend, ((t_ArrComSend[4]<0)?(t_ArrComSend[4]+5+256):(t_ArrComSend[4]+5)));
        }
        return t_Re;
    }

    /**
     * Reads with FF 24 11 01 00 through SendDataRe.
     */
    public int ICC_Reader_DateTimeRead_HID(byte[] Response)
    {
        byte[] t_ArrComSend = new byte[256];
        Arrays.fill(t_ArrComSend,(byte)0);
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x24;
        t_ArrComSend[2] = 0x11;
        t_ArrComSend[3] = 0x01;
        t_ArrComSend[4] = 0x00;
        return SendDataRe(t_ArrComSend, 5, Response);
    }

    /**
     * t_IntType goes into byte 2 and byte 3 stays 0. The body length 0x0B is 11, 3 prefix bytes
     * plus 8 bytes from t_ArrSendData, so 16 bytes are sent.
     */
    public int ICC_Reader_SignIn_HID(int t_IntType, byte[] t_ArrSendData, byte[] Response)
    {
        byte[] t_ArrComSend = new byte[256];
        Arrays.fill(t_ArrComSend,(byte)0);
        int t_IntPinLen = 8;
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x32;
        t_ArrComSend[2] = (byte)t_IntType;
        t_ArrComSend[3] = 0x00;
        t_ArrComSend[4] = (byte)(0x0B);
        t_ArrComSend[5] = 0x01;
        t_ArrComSend[6] = 0x00;
        t_ArrComSend[7] = (byte)0x08;

        int i=0;
        for(i=0 ; i<t_IntPinLen ; i++)
        {
            t_ArrComSend[i+8] = t_ArrSendData[i];
        }

        return SendData(t_ArrComSend, ((t_ArrComSend[4]<0)?(t_ArrComSend[4]+5+256):(t_ArrComSend[4]+5)));
    }

    /**
     * Reads with FF 43, t_IntType in byte 2, through SendDataRe.
     */
    public int ICC_Reader_MACArithmetic_HID(int t_IntType, byte[] Response)
    {
        byte[] t_ArrComSend = new byte[256];
        Arrays.fill(t_ArrComSend,(byte)0);
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x43;
        t_ArrComSend[2] = (byte)t_IntType;
        t_ArrComSend[3] = 0x01;
        t_ArrComSend[4] = 0x00;

        return SendDataRe(t_ArrComSend, 5, Response);
    }

    /**
     * Starts a request whose byte 2 is (t_IntType1 << 4) + t_IntType2 for type 1 to 3, or 0 for
     * type 0 or any other value. It then polls with SendDataReApdu every 200 ms for t_IntTime
     * seconds. Byte 2 of the raw reply decides: 0x00 finishes, 0x01 fails with -1, and anything
     * else keeps polling. On timeout byte 3 is set to 0xB3, sent once more, and -1 returned.
     * Example: type1 2 with type2 1 gives 0x21, and t_IntTime 30 allows 150 polls.
     */
    public int ICC_Reader_GetPass_HID(int t_IntType1, int t_IntType2, int t_IntTime,
                                      byte[] Response)
    {
        byte[] t_ArrComSend = new byte[256];
        Arrays.fill(t_ArrComSend,(byte)0);
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x51;
        if(t_IntType1 == 0)
        {
            t_ArrComSend[2] = 0x00;
        }
        else if((t_IntType1 == 1) || (t_IntType1 == 2))
        {
            t_ArrComSend[2] = (byte)((t_IntType1<<4) + t_IntType2);
        }
        else if(t_IntType1 == 3)
        {
            t_ArrComSend[2] = (byte)((t_IntType1<<4) + t_IntType2);
        }
        t_ArrComSend[3] = 0x00;
        t_ArrComSend[4] = 0x00;

        byte[] t_ArrGetDataTemp = new byte[256];
        Arrays.fill(t_ArrGetDataTemp,(byte)0);

        // The budget is in milliseconds and each pass subtracts 200 after sleeping, so the first
        // poll happens 200 ms after the call.
        int t_TimeAllLast = (t_IntTime*1000);

        while (t_TimeAllLast > 0)
        {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            t_TimeAllLast -= 200;
            int t_Re = SendDataReApdu(t_ArrComSend, 5, t_ArrGetDataTemp);
            int t_IntTemp = t_ArrGetDataTemp[2];
            if(t_IntTemp == 0x00)
            {
                // On completion, data starting at offset 3 of the raw reply is copied to the start
                // of Response, and the reply length minus 3 is returned.
                for(int i=0 ; i<t_Re ; i++)
                {
                    Response[i] = t_ArrGetDataTemp[i+3];
                }
                return t_Re-3;
            }
            else if(t_IntTemp == 0x01)
            {
                return -1;
            }
        }
        t_ArrComSend[3] = (byte)0xB3;
        SendDataReApdu(t_ArrComSend, 5, t_ArrGetDataTemp);
        return -1;
    }

    /**
     * Single raw transfer with FF 54 and t_IntType in byte 2. The 4-byte packet header is then
     * dropped by shifting the data down in place, and the data length is returned; -1 from
     * SendDataReApdu passes through unchanged.
     */
    public int GetPinBlock_New(int t_IntType, byte[] Response)
    {
        byte[] t_ArrComSend = new byte[256];
        Arrays.fill(t_ArrComSend,(byte)0);
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x54;
        t_ArrComSend[2] = (byte)t_IntType;
        t_ArrComSend[3] = 0x01;
        t_ArrComSend[4] = 0x00;
        int t_Re = SendDataReApdu(t_ArrComSend, 5, Response);

        if(t_Re > 0)
        {
            for(int i=0 ; i<t_Re-4 ; i++)
            {
                Response[i] = Response[i+4];
            }
            return t_Re-4;
        }
        return t_Re;
    }

    /**
     * Same 252-byte chunking as ICC_Reader_SignedPublicKeysWrite_HID, under FF 21 10. Only the
     * first 260 bytes of the command array are ever filled, and t_ArrTemporaryData must hold
     * t_IntLen bytes.
     */
    public int ICC_Reader_TemporaryDataWrite_HID(byte[] t_ArrTemporaryData, int t_IntLen, byte[] Response)
    {
        byte[] t_ArrComSend = new byte[5120];
        Arrays.fill(t_ArrComSend,(byte)0);
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x21;
        t_ArrComSend[2] = 0x10;
        int t_IntCount = t_IntLen / 252;
        int t_IntLast = t_IntLen % 252;
        if(t_IntLen != 0)
        {
            t_IntCount += 1;
        }
        t_ArrComSend[3] = (byte)t_IntCount;

        int t_Re = 0;
        int i=0,j=0;
        for(i=0 ; i<(t_IntCount-1) ; i++)
        {
            t_ArrComSend[4] = (byte)0xFF;
            t_ArrComSend[5] = (byte)(i+1);
            t_ArrComSend[6] = 0x00;
            t_ArrComSend[7] = (byte)0xFC;
            for(j=0 ; j<252 ; j++)
            {
                t_ArrComSend[j + 8] = t_ArrTemporaryData[(i*252) + j];
            }
            t_Re = SendData(t_ArrComSend, ((t_ArrComSend[4]<0)?(t_ArrComSend[4]+5+256):(t_ArrComSend[4]+5)));
            if(t_Re == -1)
            {
                return -1;
            }
            else if(t_Re == -2)
            {
                return -2;
            }
        }
        i = (t_IntCount-1);
        t_ArrComSend[4] = (byte)(t_IntLast + 3);
        t_ArrComSend[5] = (byte)(i+1);
        t_ArrComSend[6] = (byte)((t_IntLast>>8) & 0x0FF);
        t_ArrComSend[7] = (byte)(t_IntLast & 0x0FF);
        for(j=0; j<t_IntLast; j++)
        {
            t_ArrComSend[j + 8] = t_ArrTemporaryData[(i*252) + j];
        }
        t_Re = SendData(t_ArrComSend, ((t_ArrComSend[4]<0)?(t_ArrComSend[4]+5+256):(t_ArrComSend[4]+5)));

        if(t_Re == -1)
        {
            return -1;
        }
        else if(t_Re == -2)
        {
            return -2;
        }
        return t_Re;
    }

    /**
     * Reads with FF 21 11 01 00 through SendDataRe.
     */
    public int ICC_Reader_TemporaryDataRead_HID(byte[] t_ArrGetData)
    {
        byte[] t_ArrComSend = new byte[256];
        Arrays.fill(t_ArrComSend,(byte)0);
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x21;
        t_ArrComSend[2] = 0x11;
        t_ArrComSend[3] = 0x01;
        t_ArrComSend[4] = 0x00;

        return SendDataRe(t_ArrComSend, 5, t_ArrGetData);
    }

    /**
     * Sends everything in one packet numbered 1, with the data length in bytes 6 and 7 big-endian
     * and body length t_IntLen + 3. Example: 20 bytes give body 23 and 28 bytes sent under FF 12
     * 10.
     */
    public int ICC_Reader_SystemDataWrite_HID(byte[] t_ArrSystemData, int t_IntLen, byte[] Response)
    {
        byte[] t_ArrComSend = new byte[256];
        Arrays.fill(t_ArrComSend,(byte)0);
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x12;
        t_ArrComSend[2] = 0x10;
        t_ArrComSend[3] = 0x01;
        t_ArrComSend[4] = (byte)((byte)t_IntLen+3);
        t_ArrComSend[5] = 0x01;
        t_ArrComSend[6] = (byte)((t_IntLen>>8) & 0xFF);
        t_ArrComSend[7] = (byte)(t_IntLen & 0xFF);

        int i=0;
        for(i=0 ; i<t_IntLen ; i++)
        {
            t_ArrComSend[i+8] = t_ArrSystemData[i];
        }

        return SendData(t_ArrComSend, t_ArrComSend[4]+5);
    }

    /**
     * Reads with FF 12 11 01 00 through SendDataRe.
     */
    public int ICC_Reader_SystemDataRead_HID(byte[] Response)
    {
        byte[] t_ArrComSend = new byte[256];
        Arrays.fill(t_ArrComSend,(byte)0);
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x12;
        t_ArrComSend[2] = 0x11;
        t_ArrComSend[3] = 0x01;
        t_ArrComSend[4] = 0x00;

        return SendDataRe(t_ArrComSend, 5, Response);
    }

    /**
     * Same 252-byte chunking as ICC_Reader_SignedPublicKeysWrite_HID, under FF 13 10.
     */
    public int ICC_Reader_PrivateKeySignatureWrite_HID(byte[] t_ArrSignedPublicKeys, int t_IntLen, byte[] Response)
    {
        byte[] t_ArrComSend = new byte[1024];
        Arrays.fill(t_ArrComSend,(byte)0);
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x13;
        t_ArrComSend[2] = 0x10;
        int t_IntCount = t_IntLen / 252;
        int t_IntLast = t_IntLen % 252;
        if(t_IntLen != 0)
        {
            t_IntCount += 1;
        }
        t_ArrComSend[3] = (byte)t_IntCount;

        int t_Re = 0;
        int i=0,j=0;
        for(i=0 ; i<(t_IntCount-1) ; i++)
        {
            t_ArrComSend[4] = (byte)0xFF;
            t_ArrComSend[5] = (byte)(i+1);
            t_ArrComSend[6] = 0x00;
            t_ArrComSend[7] = (byte)0xFC;
            for(j=0 ; j<252 ; j++)
            {
                t_ArrComSend[j + 8] = t_ArrSignedPublicKeys[(i*252) + j];
            }
            // The body length byte is first turned into its unsigned value, so 0xFF gives 255 and
            // tmplen + 5 gives 260, the same correction the other writers inline.
            int tmplen = (t_ArrComSend[4]<0)?(t_ArrComSend[4]+256):(t_ArrComSend[4]);
            t_Re = SendData(t_ArrComSend, (tmplen+5));
            if(t_Re == -1)
            {
                return -1;
            }
            else if(t_Re == -2)
            {
                return -2;
            }
        }
        i = (t_IntCount-1);
        t_ArrComSend[4] = (byte)(t_IntLast + 3);
        t_ArrComSend[5] = (byte)(i+1);
        t_ArrComSend[6] = (byte)((t_IntLast>>8) & 0x0FF);
        t_ArrComSend[7] = (byte)(t_IntLast & 0x0FF);
        for(j=0 ; j<t_IntLast ; j++)
        {
            t_ArrComSend[j + 8] = t_ArrSignedPublicKeys[(i*252) + j];
        }
        int tmplen = (t_ArrComSend[4]<0)?(t_ArrComSend[4]+256):(t_ArrComSend[4]);
        t_Re = SendData(t_ArrComSend, (tmplen+5));

        if(t_Re == -1)
        {
            return -1;
        }
        else if(t_Re == -2)
        {
            return -2;
        }
        return t_Re;
    }

    /**
     * Same 252-byte chunking under FF 15 10; the matching read is
     * ICC_Reader_SigningCertificateRead_HID.
     */
    public int ICC_Reader_SigningCertificateWrite_HID(byte[] t_ArrSigningCertificate, int t_IntLen, byte[] Response)
    {
        byte[] t_ArrComSend = new byte[5120];
        Arrays.fill(t_ArrComSend,(byte)0);
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x15;
        t_ArrComSend[2] = 0x10;
        int t_IntCount = t_IntLen / 252;
        int t_IntLast = t_IntLen % 252;
        if(t_IntLen != 0)
        {
            t_IntCount += 1;
        }
        t_ArrComSend[3] = (byte)t_IntCount;

        int t_Re = 0;
        int i=0,j=0;
        for(i=0 ; i<(t_IntCount-1) ; i++)
        {
            t_ArrComSend[4] = (byte)0xFF;
            t_ArrComSend[5] = (byte)(i+1);
            t_ArrComSend[6] = 0x00;
            t_ArrComSend[7] = (byte)0xFC;
            for(j=0 ; j<252 ; j++)
            {
                t_ArrComSend[j + 8] = t_ArrSigningCertificate[(i*252) + j];
            }
            t_Re = SendData(t_ArrComSend, ((t_ArrComSend[4]<0)?(t_ArrComSend[4]+5+256):(t_ArrComSend[4]+5)));
            if(t_Re == -1)
            {
                return -1;
            }
            else if(t_Re == -2)
            {
                return -2;
            }
        }
        i = (t_IntCount-1);
        t_ArrComSend[4] = (byte)(t_IntLast + 3);
        t_ArrComSend[5] = (byte)(i+1);
        t_ArrComSend[6] = (byte)((t_IntLast>>8) & 0x0FF);
        t_ArrComSend[7] = (byte)(t_IntLast & 0x0FF);
        for(j=0 ; j<t_IntLast ; j++)
        {
            t_ArrComSend[j + 8] = t_ArrSigningCertificate[(i*252) + j];
        }
        t_Re = SendData(t_ArrComSend, ((t_ArrComSend[4]<0)?(t_ArrComSend[4]+5+256):(t_ArrComSend[4]+5)));

        if(t_Re == -1)
        {
            return -1;
        }
        else if(t_Re == -2)
        {
            return -2;
        }
        return t_Re;
    }

    /**
     * Reads with FF 15 11 01 00 through SendDataRe.
     */
    public int ICC_Reader_SigningCertificateRead_HID(byte[] Response)
    {
        byte[] t_ArrComSend = new byte[256];
        Arrays.fill(t_ArrComSend,(byte)0);
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x15;
        t_ArrComSend[2] = 0x11;
        t_ArrComSend[3] = 0x01;
        t_ArrComSend[4] = 0x00;

        return SendDataRe(t_ArrComSend, 5, Response);
    }

    /**
     * Same 252-byte chunking under FF 16 10; t_ArrEncryptionKey must hold t_IntLen bytes.
     */
    public int ICC_Reader_EncryptionKeyWrite_HID(byte[] t_ArrEncryptionKey, int t_IntLen, byte[]Response)
    {
        byte[] t_ArrComSend = new byte[2048];
        Arrays.fill(t_ArrComSend,(byte)0);
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x16;
        t_ArrComSend[2] = 0x10;
        int t_IntCount = t_IntLen / 252;
        int t_IntLast = t_IntLen % 252;
        if(t_IntLen != 0)
        {
            t_IntCount += 1;
        }
        t_ArrComSend[3] = (byte)t_IntCount;

        int t_Re = 0;
        int i=0,j=0;
        for(i=0 ; i<(t_IntCount-1) ; i++)
        {
            t_ArrComSend[4] = (byte)0xFF;
            t_ArrComSend[5] = (byte)(i+1);
            t_ArrComSend[6] = 0x00;
            t_ArrComSend[7] = (byte)0xFC;
            for(j=0 ; j<252 ; j++)
            {
                t_ArrComSend[j + 8] = t_ArrEncryptionKey[(i*252) + j];
            }
            t_Re = SendData(t_ArrComSend, ((t_ArrComSend[4]<0)?(t_ArrComSend[4]+5+256):(t_ArrComSend[4]+5)));
            if(t_Re == -1)
            {
                return -1;
            }
            else if(t_Re == -2)
            {
                return -2;
            }
        }
        i = (t_IntCount-1);
        t_ArrComSend[4] = (byte)(t_IntLast + 3);
        t_ArrComSend[5] = (byte)(i+1);
        t_ArrComSend[6] = (byte)((t_IntLast>>8) & 0x0FF);
        t_ArrComSend[7] = (byte)(t_IntLast & 0x0FF);
        for(j=0 ; j<t_IntLast ; j++)
        {
            t_ArrComSend[j + 8] = t_ArrEncryptionKey[(i*252) + j];
        }
        t_Re = SendData(t_ArrComSend, ((t_ArrComSend[4]<0)?(t_ArrComSend[4]+5+256):(t_ArrComSend[4]+5)));

        if(t_Re == -1)
        {
            return -1;
        }
        else if(t_Re == -2)
        {
            return -2;
        }
        return t_Re;
    }

    /**
     * Same 252-byte chunking under FF 17 10; the matching read is
     * ICC_Reader_EncryptionPublicKeyRead_HID.
     */
    public int ICC_Reader_EncryptionPublicKeyWrite_HID(byte[] t_ArrEncryptionPublicKey, int t_IntLen,
                                                       byte[] Response)
    {
        byte[] t_ArrComSend = new byte[2048];
        Arrays.fill(t_ArrComSend,(byte)0);
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x17;
        t_ArrComSend[2] = 0x10;
        int t_IntCount = t_IntLen / 252;
        int t_IntLast = t_IntLen % 252;
        if(t_IntLen != 0)
        {
            t_IntCount += 1;
        }
        t_ArrComSend[3] = (byte)t_IntCount;

        int t_Re = 0;
        int i=0,j=0;
        for(i=0 ; i<(t_IntCount-1) ; i++)
        {
            t_ArrComSend[4] = (byte)0xFF;
            t_ArrComSend[5] = (byte)(i+1);
            t_ArrComSend[6] = 0x00;
            t_ArrComSend[7] = (byte)0xFC;
            for(j=0 ; j<252 ; j++)
            {
                t_ArrComSend[j + 8] = t_ArrEncryptionPublicKey[(i*252) + j];
            }
            t_Re =  SendData(t_ArrComSend, ((t_ArrComSend[4]<0)?(t_ArrComSend[4]+5+256):(t_ArrComSend[4]+5)));
            if(t_Re == -1){
                return -1;
            }else if(t_Re == -2){
                return -2;
            }
        }
        i = (t_IntCount-1);
        t_ArrComSend[4] = (byte)(t_IntLast + 3);
        t_ArrComSend[5] = (byte)(i+1);
        t_ArrComSend[6] = (byte)((t_IntLast>>8) & 0x0FF);
        t_ArrComSend[7] = (byte)(t_IntLast & 0x0FF);
        for(j=0 ; j<t_IntLast ; j++)
        {
            t_ArrComSend[j + 8] = t_ArrEncryptionPublicKey[(i*252) + j];
        }
        t_Re = SendData(t_ArrComSend, ((t_ArrComSend[4]<0)?(t_ArrComSend[4]+5+256):(t_ArrComSend[4]+5)));

        if(t_Re == -1)
        {
            return -1;
        }
        else if(t_Re == -2)
        {
            return -2;
        }
        return t_Re;
    }

    /**
     * Sends the same FF 52 00 01 00 as readVersionInformation through SendDataRe.
     */
    public int ICC_Reader_versionNum_HID(byte[] Response)
    {
        byte[] t_ArrComSend = new byte[256];
        Arrays.fill(t_ArrComSend,(byte)0);
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x52;
        t_ArrComSend[2] = 0x00;
        t_ArrComSend[3] = 0x01;
        t_ArrComSend[4] = 0x00;

        return SendDataRe(t_ArrComSend, 5, Response);
    }

    /**
     * Reads with FF 17 11 01 00 through SendDataRe.
     */
    public int ICC_Reader_EncryptionPublicKeyRead_HID(byte[] Response)
    {
        byte[] t_ArrComSend = new byte[256];
        Arrays.fill(t_ArrComSend,(byte)0);
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x17;
        t_ArrComSend[2] = 0x11;
        t_ArrComSend[3] = 0x01;
        t_ArrComSend[4] = 0x00;

        return SendDataRe(t_ArrComSend, 5, Response);
    }

    /**
     * Same 252-byte chunking under FF 19 10.
     */
    public int ICC_Reader_PlatformSignedPubliKeysWrite_HID(byte[] t_ArrPlatformSignedPubliKeys, int t_IntLen, byte[] Response){
        byte[] t_ArrComSend = new byte[1024];
        Arrays.fill(t_ArrComSend,(byte)0);
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x19;
        t_ArrComSend[2] = 0x10;
        int t_IntCount = t_IntLen / 252;
        int t_IntLast = t_IntLen % 252;
        if(t_IntLen != 0){
            t_IntCount += 1;
        }
        t_ArrComSend[3] = (byte)t_IntCount;

        int t_Re = 0;
        int i=0,j=0;
        for(i=0 ; i<(t_IntCount-1) ; i++)
        {
            t_ArrComSend[4] = (byte)0xFF;
            t_ArrComSend[5] = (byte)(i+1);
            t_ArrComSend[6] = 0x00;
            t_ArrComSend[7] = (byte)0xFC;
            for(j=0 ; j<252 ; j++)
            {
                t_ArrComSend[j + 8] = t_ArrPlatformSignedPubliKeys[(i*252) + j];
            }
            t_Re = SendData(t_ArrComSend, ((t_ArrComSend[4]<0)?(t_ArrComSend[4]+5+256):(t_ArrComSend[4]+5)));
            if(t_Re == -1)
            {
                return -1;
            }
            else if(t_Re == -2)
            {
                return -2;
            }
        }
        i = (t_IntCount-1);
        t_ArrComSend[4] = (byte)(t_IntLast + 3);
        t_ArrComSend[5] = (byte)(i+1);
        t_ArrComSend[6] = (byte)((t_IntLast>>8) & 0x0FF);
        t_ArrComSend[7] = (byte)(t_IntLast & 0x0FF);
        for(j=0 ; j<t_IntLast ; j++)
        {
            t_ArrComSend[j + 8] = t_ArrPlatformSignedPubliKeys[(i*252) + j];
        }
        t_Re = SendData(t_ArrComSend, ((t_ArrComSend[4]<0)?(t_ArrComSend[4]+5+256):(t_ArrComSend[4]+5)));

        if(t_Re == -1)
        {
            return -1;
        }
        else if(t_Re == -2)
        {
            return -2;
        }

        return t_Re;
    }

    /**
     * Reads with FF 19 11 01 00 through SendDataRe.
     */
    public int ICC_Reader_PlatformSignedPubliKeysRead_HID(byte[] Response){
        byte[] t_ArrComSend = new byte[256];
        Arrays.fill(t_ArrComSend,(byte)0);
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x19;
        t_ArrComSend[2] = 0x11;
        t_ArrComSend[3] = 0x01;
        t_ArrComSend[4] = 0x00;

        return SendDataRe(t_ArrComSend, 5, Response);
    }

    /**
     * Same 252-byte chunking under FF 1A 10.
     */
    public int ICC_Reader_PlatformSigningCertificateWrite_HID(byte[] t_ArrPlatformSigningCertificate, int t_IntLen, byte[] Response){
        byte[] t_ArrComSend = new byte[5120];
        Arrays.fill(t_ArrComSend, (byte)0);
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x1A;
        t_ArrComSend[2] = 0x10;
        int t_IntCount = t_IntLen / 252;
        int t_IntLast = t_IntLen % 252;
        if(t_IntLen != 0)
        {
            t_IntCount += 1;
        }
        t_ArrComSend[3] = (byte)t_IntCount;
        int t_Re = 0;
        int i=0,j=0;
        for(i=0 ; i<(t_IntCount-1) ; i++)
        {
            t_ArrComSend[4] = (byte)0xFF;
            t_ArrComSend[5] = (byte)(i+1);
            t_ArrComSend[6] = 0x00;
            t_ArrComSend[7] = (byte)0xFC;
            for(j=0 ; j<252 ; j++)
            {
                t_ArrComSend[j + 8] = t_ArrPlatformSigningCertificate[(i*252) + j];
            }
            t_Re = SendData(t_ArrComSend, ((t_ArrComSend[4]<0)?(t_ArrComSend[4]+5+256):(t_ArrComSend[4]+5)));
            if(t_Re == -1)
            {
                return -1;
            }
            else if(t_Re == -2)
            {
                return -2;
            }
        }
        i = (t_IntCount-1);
        t_ArrComSend[4] = (byte)(t_IntLast + 3);
        t_ArrComSend[5] = (byte)(i+1);
        t_ArrComSend[6] = (byte)((t_IntLast>>8) & 0x0FF);
        t_ArrComSend[7] = (byte)(t_IntLast & 0x0FF);
        for(j=0 ; j<t_IntLast ; j++)
        {
            t_ArrComSend[j + 8] = t_ArrPlatformSigningCertificate[(i*252) + j];
        }
        t_Re = SendData(t_ArrComSend, ((t_ArrComSend[4]<0)?(t_ArrComSend[4]+5+256):(t_ArrComSend[4]+5)));

        if(t_Re == -1)
        {
            return -1;
        }
        else if(t_Re == -2)
        {
            return -2;
        }

        return t_Re;
    }

    /**
     * Reads with FF 1A 11 01 00 through SendDataRe.
     */
    public int ICC_Reader_PlatformSigningCertificateRead_HID(byte[] Response)
    {
        byte[] t_ArrComSend = new byte[256];
        Arrays.fill(t_ArrComSend,(byte)0);
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x1A;
        t_ArrComSend[2] = 0x11;
        t_ArrComSend[3] = 0x01;
        t_ArrComSend[4] = 0x00;

        return SendDataRe(t_ArrComSend, 5, Response);
    }

    /**
     * Same 252-byte chunking under FF 18 10, the same command bytes
     * ICC_Reader_EncryptionCertificateWrite_HID uses.
     */
    public int ICC_Reader_PlatformEncryptionCertificateWrite_HID(byte[] t_ArrSendData, int t_IntLen, byte[] Response)
    {
        byte[] t_ArrComSend = new byte[5120];
        Arrays.fill(t_ArrComSend,(byte)0);
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x18;
        t_ArrComSend[2] = 0x10;
        int t_IntCount = t_IntLen / 252;
        int t_IntLast = t_IntLen % 252;
        if(t_IntLen != 0)
        {
            t_IntCount += 1;
        }
        t_ArrComSend[3] = (byte)t_IntCount;

        int t_Re = 0;
        int i=0,j=0;
        for(i=0 ; i<(t_IntCount-1) ; i++)
        {
            t_ArrComSend[4] = (byte)0xFF;
            t_ArrComSend[5] = (byte)(i+1);
            t_ArrComSend[6] = 0x00;
            t_ArrComSend[7] = (byte)0xFC;
            for(j=0 ; j<252 ; j++)
            {
                t_ArrComSend[j + 8] = t_ArrSendData[(i*252) + j];
            }
            t_Re = SendData(t_ArrComSend, ((t_ArrComSend[4]<0)?(t_ArrComSend[4]+5+256):(t_ArrComSend[4]+5)));
            if(t_Re == -1)
            {
                return -1;
            }
            else if(t_Re == -2)
            {
                return -2;
            }
        }
        i = (t_IntCount-1);
        t_ArrComSend[4] = (byte)(t_IntLast + 3);
        t_ArrComSend[5] = (byte)(i+1);
        t_ArrComSend[6] = (byte)((t_IntLast>>8) & 0x0FF);
        t_ArrComSend[7] = (byte)(t_IntLast & 0x0FF);
        for(j=0 ; j<t_IntLast ; j++)
        {
            t_ArrComSend[j + 8] = t_ArrSendData[(i*252) + j];
        }
        t_Re = SendData(t_ArrComSend, ((t_ArrComSend[4]<0)?(t_ArrComSend[4]+5+256):(t_ArrComSend[4]+5)));

        if(t_Re == -1)
        {
            return -1;
        }
        else if(t_Re == -2)
        {
            return -2;
        }

        return t_Re;
    }

    /**
     * Sends FF 18 11 01 00, the same bytes as ICC_Reader_EncryptionCertificateRead_HID.
     */
    public int ICC_Reader_PlatformEncryptionCertificateRead_HID(byte[] Response)
    {
        byte[] t_ArrComSend = new byte[256];
        Arrays.fill(t_ArrComSend,(byte)0);
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x18;
        t_ArrComSend[2] = 0x11;
        t_ArrComSend[3] = 0x01;
        t_ArrComSend[4] = 0x00;

        return SendDataRe(t_ArrComSend, 5, Response);
    }

    /**
     * Same 252-byte chunking under FF 22 10.
     */
    public int ICC_Reader_PlatformEncryptPublicKeyWrite_HID(byte[] t_ArrSendData, int t_IntLen, byte[] Response)
    {
        byte[] t_ArrComSend = new byte[5120];
        Arrays.fill(t_ArrComSend,(byte)0);
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x22;
        t_ArrComSend[2] = 0x10;
        int t_IntCount = t_IntLen / 252;
        int t_IntLast = t_IntLen % 252;
        if(t_IntLen != 0)
        {
            t_IntCount += 1;
        }
        t_ArrComSend[3] = (byte)t_IntCount;
        int t_Re = 0;
        int i=0,j=0;
        for(i=0 ; i<(t_IntCount-1) ; i++)
        {
            t_ArrComSend[4] = (byte)0xFF;
            t_ArrComSend[5] = (byte)(i+1);
            t_ArrComSend[6] = 0x00;
            t_ArrComSend[7] = (byte)0xFC;
            for(j=0 ; j<252 ; j++)
            {
                t_ArrComSend[j + 8] = t_ArrSendData[(i*252) + j];
            }
            t_Re = SendData(t_ArrComSend, ((t_ArrComSend[4]<0)?(t_ArrComSend[4]+5+256):(t_ArrComSend[4]+5)));
            if(t_Re == -1)
            {
                return -1;
            }
            else if(t_Re == -2)
            {
                return -2;
            }
        }
        i = (t_IntCount-1);
        t_ArrComSend[4] = (byte)(t_IntLast + 3);
        t_ArrComSend[5] = (byte)(i+1);
        t_ArrComSend[6] = (byte)((t_IntLast>>8) & 0x0FF);
        t_ArrComSend[7] = (byte)(t_IntLast & 0x0FF);
        for(j=0 ; j<t_IntLast ; j++)
        {
            t_ArrComSend[j + 8] = t_ArrSendData[(i*252) + j];
        }
        t_Re = SendData(t_ArrComSend, ((t_ArrComSend[4]<0)?(t_ArrComSend[4]+5+256):(t_ArrComSend[4]+5)));

        if(t_Re == -1)
        {
            return -1;
        }
        else if(t_Re == -2)
        {
            return -2;
        }

        return t_Re;
    }

    /**
     * Reads with FF 22 11 01 00 through SendDataRe.
     */
    public int ICC_Reader_PlatformEncryptPublicKeyRead_HID(byte[] Response)
    {
        byte[] t_ArrComSend = new byte[256];
        Arrays.fill(t_ArrComSend,(byte)0);
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x22;
        t_ArrComSend[2] = 0x11;
        t_ArrComSend[3] = 0x01;
        t_ArrComSend[4] = 0x00;

        return SendDataRe(t_ArrComSend, 5, Response);
    }

    /**
     * Sends FF 40 00 01 00 and gathers the reply through SendDataRe.
     */
    public int ICC_Reader_TempDoubleKey_HID(byte[] Response)
    {
        byte[] t_ArrComSend = new byte[256];
        Arrays.fill(t_ArrComSend,(byte)0);
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x40;
        t_ArrComSend[2] = 0x00;
        t_ArrComSend[3] = 0x01;
        t_ArrComSend[4] = 0x00;

        return SendDataRe(t_ArrComSend, 5, Response);
    }

    /**
     * Sends FF 35 00 00 00 through SendData, so only a bare 90 00 reply returns 0.
     */
    public int ICC_Reader_TempToFormal_HID(byte[] Response)
    {
        byte[] t_ArrComSend = new byte[256];
        Arrays.fill(t_ArrComSend,(byte)0);
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x35;
        t_ArrComSend[2] = 0x00;
        t_ArrComSend[3] = 0x00;
        t_ArrComSend[4] = 0x00;

        return SendData(t_ArrComSend, 5);
    }

    /**
     * Sends FF 41 with t_IntType in byte 2 and gathers the reply through SendDataRe.
     */
    public int ICC_Reader_RSA2048ADDKey_HID(int t_IntType, byte[] Response)
    {
        byte[] t_ArrComSend = new byte[256];
        Arrays.fill(t_ArrComSend,(byte)0);
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x41;
        t_ArrComSend[2] = (byte)t_IntType;
        t_ArrComSend[3] = 0x01;
        t_ArrComSend[4] = 0x00;
        return SendDataRe(t_ArrComSend, 5, Response);
    }

    /**
     * Sends FF 42 with t_IntType in byte 2 and gathers the reply through SendDataRe.
     */
    public int ICC_Reader_RSA2048Decryption_HID(int t_IntType, byte[] Response)
    {
        byte[] t_ArrComSend = new byte[256];
        Arrays.fill(t_ArrComSend,(byte)0);
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x42;
        t_ArrComSend[2] = (byte)t_IntType;
        t_ArrComSend[3] = 0x01;
        t_ArrComSend[4] = 0x00;

        return SendDataRe(t_ArrComSend, 5, Response);
    }

    /**
     * Reads with FF 25 11 01 00 through SendDataRe.
     */
    public int ICC_Reader_TempPkeyPlatformRead_HID(byte[] Response)
    {
        byte[] t_ArrComSend = new byte[256];
        Arrays.fill(t_ArrComSend,(byte)0);
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x25;
        t_ArrComSend[2] = 0x11;
        t_ArrComSend[3] = 0x01;
        t_ArrComSend[4] = 0x00;

        return SendDataRe(t_ArrComSend, 5, Response);
    }

    /**
     * Same 252-byte chunking under FF 25 10.
     */
    public int ICC_Reader_TempPkeyPlatformWrite_HID(byte[] t_ArrSendData, int t_IntLen, byte[] Response)
    {
        byte[] t_ArrComSend = new byte[5120];
        Arrays.fill(t_ArrComSend,(byte)0);
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x25;
        t_ArrComSend[2] = 0x10;
        int t_IntCount = t_IntLen / 252;
        int t_IntLast = t_IntLen % 252;
        if(t_IntLen != 0)
        {
            t_IntCount += 1;
        }
        t_ArrComSend[3] = (byte)t_IntCount;
        int t_Re = 0;
        int i=0,j=0;
        for(i=0 ; i<(t_IntCount-1) ; i++)
        {
            t_ArrComSend[4] = (byte)0xFF;
            t_ArrComSend[5] = (byte)(i+1);
            t_ArrComSend[6] = 0x00;
            t_ArrComSend[7] = (byte)0xFC;
            for(j=0 ; j<252 ; j++)
            {
                t_ArrComSend[j + 8] = t_ArrSendData[(i*252) + j];
            }
            t_Re = SendData(t_ArrComSend, ((t_ArrComSend[4]<0)?(t_ArrComSend[4]+5+256):(t_ArrComSend[4]+5)));
            if(t_Re == -1)
            {
                return -1;
            }
            else if(t_Re == -2)
            {
                return -2;
            }
        }
        i = (t_IntCount-1);
        t_ArrComSend[4] = (byte)(t_IntLast + 3);
        t_ArrComSend[5] = (byte)(i+1);
        t_ArrComSend[6] = (byte)((t_IntLast>>8) & 0x0FF);
        t_ArrComSend[7] = (byte)(t_IntLast & 0x0FF);
        for(j=0 ; j<t_IntLast ; j++)
        {
            t_ArrComSend[j + 8] = t_ArrSendData[(i*252) + j];
        }
        t_Re = SendData(t_ArrComSend, ((t_ArrComSend[4]<0)?(t_ArrComSend[4]+5+256):(t_ArrComSend[4]+5)));

        if(t_Re == -1)
        {
            return -1;
        }
        else if(t_Re == -2)
        {
            return -2;
        }

        return t_Re;
    }

    /**
     * intList goes into byte 2 and intRow into byte 3. intPinLen is the body length, and
     * t_ArrSendData is copied straight after the header from index 5, with no packet-number and
     * length prefix. The sent length is byte 4 + 5, so 10 data bytes make 15.
     */
    public int screenControl(int intRow, int intList, byte[] t_ArrSendData, int intPinLen, byte[] response) {
        byte[] t_ArrComSend = new byte[256];
        Arrays.fill(t_ArrComSend,(byte)0);
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x33;
        t_ArrComSend[2] = (byte)intList;
        t_ArrComSend[3] = (byte)intRow;
        t_ArrComSend[4] = (byte)intPinLen;
        for(int i=0 ; i<intPinLen ; i++)
        {
            t_ArrComSend[i+5] = t_ArrSendData[i];
        }

        return SendData(t_ArrComSend, t_ArrComSend[4]+5);
    }

    /**
     * Sends FF 34 with intType in byte 2 and no body through SendData.
     */
    public int clearMiniPayScreen(int intType, byte[] Response)
    {
        byte[] t_ArrComSend = new byte[256];
        Arrays.fill(t_ArrComSend,(byte)0);
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x34;
        t_ArrComSend[2] = (byte)intType;
        t_ArrComSend[3] = 0x00;
        t_ArrComSend[4] = 0x00;
        return SendData(t_ArrComSend, 5);
    }

    public int ICC_Reader_Beep_HID(byte[] Response){
        byte[] t_ArrComSend = new byte[256];
        Arrays.fill(t_ArrComSend,(byte)0);
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x31;
        t_ArrComSend[2] = 0x00;
        t_ArrComSend[3] = 0x00;
        t_ArrComSend[4] = 0x00;
        return SendData(t_ArrComSend, 5);
    }

    /**
     * Reads with FF 53 00 01 00 through SendDataRe.
     */
    public int ICC_Reader_FirmwareInfo_HID(byte[] Response){
        byte[] t_ArrComSend = new byte[256];
        Arrays.fill(t_ArrComSend,(byte)0);
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x53;
        t_ArrComSend[2] = 0x00;
        t_ArrComSend[3] = 0x01;
        t_ArrComSend[4] = 0x00;
        return SendDataRe(t_ArrComSend, 5, Response);
    }

    /**
     * Reads FF 56 00 01 00 through SendDataRe into 256 bytes and always stores the result code. On
     * success it decodes the buffer as GBK and splits it at '?' characters. Field 1 becomes
     * socialSecurityNumber, 2 cardNumber, 3 name, 4 sex, 5 nation and 6 birth. An exception, such
     * as too few fields, is printed, and the fields set before it are kept.
     */
    public ReslutData getSocialSecurityCardInformation(){
        ReslutData reslutData = new ReslutData();
        byte[] t_ArrComSend = new byte[256];
        byte[] readBuffer = new byte[256];
        String inform = null;
        String[] data = null;
        Arrays.fill(t_ArrComSend,(byte)0);
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x56;
        t_ArrComSend[2] = 0x00;
        t_ArrComSend[3] = 0x01;
        t_ArrComSend[4] = 0x00;

        int t_Re = SendDataRe(t_ArrComSend, 5,readBuffer);
        reslutData.result = t_Re;
        if(t_Re > 0){
            try{
                inform = new String(readBuffer,"GBK");
                data = inform.split("\\?");
            }catch (Exception e){
                e.printStackTrace();
            }
            try{
                reslutData.socialSecurityNumber = data[1];
                reslutData.cardNumber = data[2];
                // The first 8 bytes of field 6 are taken as year, month and day digits. "19900512"
                // becomes 1990, 05 and 12, each followed by its year, month or day character.
                byte[] year = new byte[4];
                year[0] = data[6].getBytes()[0];
                year[1] = data[6].getBytes()[1];
                year[2] = data[6].getBytes()[2];
                year[3] = data[6].getBytes()[3];
                byte[] month = new byte[2];
                month[0] = data[6].getBytes()[4];
                month[1] = data[6].getBytes()[5];
                byte[] date = new byte[2];
                date[0] = data[6].getBytes()[6];
                date[1] = data[6].getBytes()[7];
                reslutData.birth = new String(year) + "年" + new String(month) + "月" + new String(date) + "日";
                // The name is re-encoded to GBK and copied into a 32-byte array, so a name longer
                // than 32 GBK bytes throws and leaves name unset.
                byte[] name = new byte[32];
                int nameLength = data[3].getBytes("GBK").length;
                System.arraycopy(data[3].getBytes("GBK"),0,name,0,nameLength);
                reslutData.name = new String(name,0,nameLength,"GBK");
                // "1" and "2" select the first two sex labels; any other value gets the third.
                if(data[4].equalsIgnoreCase("1")){
                    reslutData.sex = "男";
                }else if(data[4].equalsIgnoreCase("2")){
                    reslutData.sex = "女";
                }
                else{
                    reslutData.sex = "其他";
                }
                System.out.println("==================");
                // The first byte of field 5 is read as two BCD digits, high nibble times 10 plus
                // low nibble: 0x12 gives 12 and 0x05 gives 5. getBytes here uses the platform
                // default charset.
                int nation = ((data[5].getBytes()[0] & 0xf0) >>> 4)*10 + (data[5].getBytes()[0] & 0xf);
                String m_nation = null;
                // Codes 1 to 56 map to a name; any other code leaves m_nation, and so nation,
                // null.
                switch (nation){
                    case 1:
                        m_nation =  "汉";
                        break;
                    case 2:
                        m_nation =  "蒙古";
                        break;
                    case 3:
                        m_nation =  "回";
                        break;
                    case 4:
                        m_nation =  "藏";
                        break;
                    case 5:
                        m_nation =  "维吾尔";
                        break;
                    case 6:
                        m_nation =  "苗";
                        break;
                    case 7:
                        m_nation =  "彝";
                        break;
                    case 8:
                        m_nation =  "壮";
                        break;
                    case 9:
                        m_nation =  "布依";
                        break;
                    case 10:
                        m_nation =  "朝鲜";
                        break;
                    case 11:
                        m_nation =  "满";
                        break;
                    case 12:
                        m_nation =  "侗";
                        break;
                    case 13:
                        m_nation =  "瑶";
                        break;
                    case 14:
                        m_nation =  "白";
                        break;
                    case 15:
                        m_nation =  "土家";
                        break;
                    case 16:
                        m_nation =  "哈尼";
                        break;
                    case 17:
                        m_nation =  "哈萨克";
                        break;
                    case 18:
                        m_nation =  "傣";
                        break;
                    case 19:
                        m_nation =  "黎";
                        break;
                    case 20:
                        m_nation =  "傈僳";
                        break;
                    case 21:
                        m_nation =  "佤";
                        break;
                    case 22:
                        m_nation =  "畲";
                        break;
                    case 23:
                        m_nation =  "高山";
                        break;
                    case 24:
                        m_nation =  "拉祜";
                        break;
                    case 25:
                        m_nation =  "水";
                        break;
                    case 26:
                        m_nation =  "东乡";
                        break;
                    case 27:
                        m_nation =  "纳西";
                        break;
                    case 28:
                        m_nation =  "景颇";
                        break;
                    case 29:
                        m_nation =  "柯尔克孜";
                        break;
                    case 30:
                        m_nation =  "土";
                        break;
                    case 31:
                        m_nation =  "达斡尔";
                        break;
                    case 32:
                        m_nation =  "仫佬";
                        break;
                    case 33:
                        m_nation =  "羌";
                        break;
                    case 34:
                        m_nation =  "布朗";
                        break;
                    case 35:
                        m_nation =  "撒拉";
                        break;
                    case 36:
                        m_nation =  "毛南";
                        break;
                    case 37:
                        m_nation =  "仡佬";
                        break;
                    case 38:
                        m_nation =  "锡伯";
                        break;
                    case 39:
                        m_nation =  "阿昌";
                        break;
                    case 40:
                        m_nation =  "普米";
                        break;
                    case 41:
                        m_nation =  "塔吉克";
                        break;
                    case 42:
                        m_nation =  "怒";
                        break;
                    case 43:
                        m_nation =  "乌孜别克";
                        break;
                    case 44:
                        m_nation =  "俄罗斯";
                        break;
                    case 45:
                        m_nation =  "鄂温克";
                        break;
                    case 46:
                        m_nation =  "德昂";
                        break;
                    case 47:
                        m_nation =  "保安";
                        break;
                    case 48:
                        m_nation =  "裕固";
                        break;
                    case 49:
                        m_nation =  "京";
                        break;
                    case 50:
                        m_nation =  "塔塔尔";
                        break;
                    case 51:
                        m_nation =  "独龙";
                        break;
                    case 52:
                        m_nation =  "鄂伦春";
                        break;
                    case 53:
                        m_nation =  "赫哲";
                        break;
                    case 54:
                        m_nation =  "门巴";
                        break;
                    case 55:
                        m_nation =  "珞巴";
                        break;
                    case 56:
                        m_nation =  "基诺";
                        break;
                }
                reslutData.nation = m_nation;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return reslutData;
    }

    /**
     * Converts two characters per byte through uniteBytes: "1A2b" gives {0x1A, 0x2B}. An odd
     * trailing character is ignored, and a non-hex character makes Byte.decode throw
     * NumberFormatException. getBytes uses the default charset, which maps ASCII hex digits to one
     * byte each.
     */
    public byte [] HexString2Bytes(String src){
        byte[] ret = new byte[src.length()/2];
        byte[] tmp = src.getBytes();
        for(int index = 0; index < (src.length()/2); index++){
            ret[index] = uniteBytes(tmp[index*2],tmp[index*2+1]);
        }
        return ret;
    }

    /**
     * Byte.decode on "0x" plus one character yields that digit's value 0..15. The high value is
     * shifted left by 4 and joined with XOR, which equals OR here because the bits do not overlap.
     * Example: '3' and 'F' give 0x30 ^ 0x0F = 0x3F.
     */
    public static byte uniteBytes(byte src0, byte src1) {
        byte high = Byte.decode("0x" + new String(new byte[]{src0}));
        high = (byte) (high << 4);
        byte low = Byte.decode("0x" + new String(new byte[]{src1}));
        return (byte) (high ^ low);
    }

    /**
     * Lenient hex parser that counts only hex digits and skips everything else, spaces included.
     * The output has (count + 1) / 2 bytes, so an odd count leaves the last byte with just its
     * high nibble. Examples: "0A 1b" gives {0x0A, 0x1B} and "ABC" gives {0xAB, 0xC0}.
     */
    private byte[] toByteArray(String hexString) {
        final int len = hexString.length();
        int count = 0;  // Number of hex-digits
        for (int i = 0; i < len; ++i) {
            char c = hexString.charAt(i);
            if ((c >= '0') && (c <= '9') || (c >= 'A') && (c <= 'F') || (c >= 'a') && (c <= 'f') ) {
                ++count;
            }
        }
        byte[] out = new byte[(count + 1) / 2];
        boolean highNibble = true;
        for (int i = 0, j = 0; i < len; ++i) {
            char c = hexString.charAt(i);
            int value;

            if ((c >= '0') && (c <= '9')) {
                value = c - '0';
            } else if ((c >= 'A') && (c <= 'F')) {
                value = c - 'A' + 10;
            } else if ((c >= 'a') && (c <= 'f')) {
                value = c - 'a' + 10;
            } else {
                value = -1;
            }

            if (value >= 0) {
                if (highNibble) {
                    // A high nibble starts a new byte; the low nibble is OR-ed in and only then
                    // does j advance to the next byte.
                    out[j] = (byte)(value << 4);
                } else {
                    out[j] |= value;
                    ++j;
                }
                highNibble = !highNibble;
            }
        }
        return out;
    }

    /**
     * Integer.toHexString, padded to an even length and uppercased: 10 gives "0A", 255 gives "FF"
     * and 256 gives "0100". A negative value gives eight digits, since two's complement is shown.
     */
    private String toHexString(int i)
    {
        String hexString = Integer.toHexString(i);
        if(hexString.length()%2 != 0){
            hexString = "0" + hexString;
        }
        return hexString.toUpperCase();
    }

    /**
     * & 0xFF gives each byte's unsigned value, which becomes two uppercase digits followed by a
     * space, the last one included: {0x0A, (byte)0xFF} gives "0A FF ".
     */
    private String toHexString(byte[] buffer)
    {
        String bufferString = "";

        for (int i = 0; i < buffer.length; i++) {
            String hexChar = Integer.toHexString(buffer[i] & 0xFF);
            if (hexChar.length() == 1){
                hexChar = '0' + hexChar;
            }
            bufferString += hexChar.toUpperCase() + " ";
        }

        return bufferString;
    }

    /**
     * Sends FF 18 11 01 00, the same bytes as ICC_Reader_PlatformEncryptionCertificateRead_HID.
     */
    public int ICC_Reader_EncryptionCertificateRead_HID(byte[] Response)
    {
        byte[] t_ArrComSend = new byte[256];
        Arrays.fill(t_ArrComSend,(byte)0);
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x18;
        t_ArrComSend[2] = 0x11;
        t_ArrComSend[3] = 0x01;
        t_ArrComSend[4] = 0x00;
        return SendDataRe(t_ArrComSend, 5, Response);
    }

    /**
     * Same 252-byte chunking under FF 18 10, identical in bytes to
     * ICC_Reader_PlatformEncryptionCertificateWrite_HID.
     */
    public int ICC_Reader_EncryptionCertificateWrite_HID(byte[] t_ArrEncryptionCertificate, int t_IntLen, byte[]Response)
    {
        byte[] t_ArrComSend = new byte[5120];
        Arrays.fill(t_ArrComSend,(byte)0);
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x18;
        t_ArrComSend[2] = 0x10;
        int t_IntCount = t_IntLen / 252;
        int t_IntLast = t_IntLen % 252;
        if(t_IntLen != 0)
        {
            t_IntCount += 1;
        }
        t_ArrComSend[3] = (byte)t_IntCount;
        int t_Re = 0;
        int i=0,j=0;
        for(i=0 ; i<(t_IntCount-1) ; i++)
        {
            t_ArrComSend[4] = (byte)0xFF;
            t_ArrComSend[5] = (byte)(i+1);
            t_ArrComSend[6] = 0x00;
            t_ArrComSend[7] = (byte)0xFC;
            for(j=0 ; j<252 ; j++)
            {
                t_ArrComSend[j + 8] = t_ArrEncryptionCertificate[(i*252) + j];
            }
            t_Re = SendData(t_ArrComSend, ((t_ArrComSend[4]<0)?(t_ArrComSend[4]+5+256):(t_ArrComSend[4]+5)));
            if(t_Re == -1)
            {
                return -1;
            }
            else if(t_Re == -2)
            {
                return -2;
            }
        }
        i = (t_IntCount-1);
        t_ArrComSend[4] = (byte)(t_IntLast + 3);
        t_ArrComSend[5] = (byte)(i+1);
        t_ArrComSend[6] = (byte)((t_IntLast>>8) & 0x0FF);
        t_ArrComSend[7] = (byte)(t_IntLast & 0x0FF);
        for(j=0 ; j<t_IntLast ; j++)
        {
            t_ArrComSend[j + 8] = t_ArrEncryptionCertificate[(i*252) + j];
        }
        t_Re = SendData(t_ArrComSend, ((t_ArrComSend[4]<0)?(t_ArrComSend[4]+5+256):(t_ArrComSend[4]+5)));

        if(t_Re == -1)
        {
            return -1;
        }
        else if(t_Re == -2)
        {
            return -2;
        }

        return t_Re;
    }

    /**
     * Reads with FF 55 00 01 00 through SendDataRe. The new array is already zeroed, so no fill is
     * needed.
     */
    public int UniqueSerialN(byte[] t_ArrGetData)
    {
        byte[] t_ArrComSend = new byte[256];
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x55;
        t_ArrComSend[2] = 0x00;
        t_ArrComSend[3] = 0x01;
        t_ArrComSend[4] = 0x00;
        return SendDataRe(t_ArrComSend, 5, t_ArrGetData);
    }

    /**
     * Sends FF 36 00 00 00 and returns the raw reply, header included, through SendDataReApdu.
     */
    public int ErrorRe(byte[] t_ArrGetData)
    {
        byte[] t_ArrComSend = new byte[256];
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x36;
        t_ArrComSend[2] = 0x00;
        t_ArrComSend[3] = 0x00;
        t_ArrComSend[4] = 0x00;

        return SendDataReApdu(t_ArrComSend, 5, t_ArrGetData);
    }


    /**
     * Reads FF 57 with cardSlot in byte 2 and walks the reply as a chain of records. Each record
     * has two bytes the code does not read, a length byte at offset + 2 and its value from offset
     * + 3; the next record starts at offset + length + 3. Twelve records are read in fixed order
     * and decoded as GBK text, default-charset text, or hex digits through arrayByteToString. On
     * failure only result is set.
     */
    public BasicPersonalIDInformation getBasicPersonalIDInformation(byte cardSlot){
        byte[] t_ArrComSend = new byte[256];
        byte[] information = new byte[4096];
        BasicPersonalIDInformation IDInformation = new BasicPersonalIDInformation();
        Arrays.fill(t_ArrComSend,(byte)0);
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x57;
        t_ArrComSend[2] = cardSlot;
        t_ArrComSend[3] = 0x01;
        t_ArrComSend[4] = 0x00;

        int t_Re = SendDataRe(t_ArrComSend, 5, information);
        IDInformation.result = t_Re;
        if(t_Re > 0){
            int readLength = 0;
            // temp has 128 bytes, enough for any length 0 to 127 that a non-negative byte can
            // give; it is reused for every record and never cleared here.
            int variableLength = information[2];
            byte[] temp = new byte[128];
            for(int i = 0; i < variableLength; i++){
                // The name is taken up to its first zero byte. If no zero occurs within the
                // length, name stays unset, yet readLength below still advances past the full
                // record.
                if(information[3+i] != 0){
                    temp[i] = information[3 + i];
                }else{
                    byte[] name = new byte[i];
                    System.arraycopy(temp,0,name,0,i);
                    try{
                        IDInformation.name = new String(name,"GBK");
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                }
            }
            // Example: a first record of length 6 occupies 0..8, so the next record's length byte
            // is at 9 + 2 = 11.
            readLength = readLength + variableLength + 3;

            variableLength = information[readLength + 2];
            // namePinyin follows the same zero-terminated rule as the name but decodes with the
            // default charset.
            for(int i = 0; i < variableLength; i++){
                if(information[readLength + 3 + i] == 0){
                    byte[] namePinyin = new byte[i];
                    System.arraycopy(temp,0,namePinyin,0,i);
                    IDInformation.namePinyin = new String(namePinyin);
                    break;
                }else{
                    temp[i] = information[readLength + 3 + i];
                }
            }
            readLength = readLength + variableLength + 3;

            variableLength = information[readLength + 2];
            // The whole value is copied and shown as hex digits, so a byte 0x01 becomes "01".
            System.arraycopy(information, readLength + 3,temp,0,variableLength);
            IDInformation.certificateType = arrayByteToString(temp,variableLength);
            readLength = readLength + variableLength + 3;

            variableLength = information[readLength + 2];
            for(int i = 0; i < variableLength; i++){
                if(information[readLength + 3 + i] == 0){
                    byte[] idCardNumber = new byte[i];
                    System.arraycopy(temp,0,idCardNumber,0,i);
                    IDInformation.idCardNumber = new String(idCardNumber);
                    break;
                }else{
                    temp[i] = information[readLength + 3 + i];
                }
            }
            readLength = readLength + variableLength + 3;

            variableLength = information[readLength + 2];
            for(int i = 0; i < variableLength; i++){
                temp[i] = information[readLength + 3 + i];
            }
            byte[] rollNumber = new byte[variableLength];
            System.arraycopy(temp,0,rollNumber,0,variableLength);
            IDInformation.rollNumber = new String(rollNumber);
            readLength = readLength + variableLength + 3;

            variableLength = information[readLength + 2];
            for(int i = 0; i < variableLength; i++){
                temp[i] = information[readLength + 3 + i];
            }
            byte[] educationCardIDNumber = new byte[variableLength];
            System.arraycopy(temp,0,educationCardIDNumber,0,variableLength);
            IDInformation.educationCardIDNumber = arrayByteToString(temp, variableLength);
            readLength = readLength + variableLength + 3;

            variableLength = information[readLength + 2];
            for(int i = 0; i < variableLength; i++){
                temp[i] = information[readLength + 3 + i];
            }
            byte[] birth = new byte[variableLength];
            System.arraycopy(temp,0,birth,0,variableLength);
            // Bytes are shown as hex digits, so stored digits 0x19 0x90 0x05 0x12 read back as
            // "19900512".
            IDInformation.birth = arrayByteToString(birth,variableLength);
            readLength = readLength + variableLength + 3;

            variableLength = information[readLength + 2];
            for(int i = 0; i < variableLength; i++){
                temp[i] = information[readLength + 3 + i];
            }
            byte[] sex = new byte[variableLength];
            System.arraycopy(temp,0,sex,0, variableLength);
            IDInformation.sex = arrayByteToString(sex,variableLength);
            readLength = readLength + variableLength + 3;

            variableLength = information[readLength + 2];
            for(int i = 0; i < variableLength; i++){
                temp[i] = information[readLength + 3 + i];
            }
            byte[] nation = new byte[variableLength];
            System.arraycopy(temp,0,nation,0, variableLength);
            IDInformation.nation = arrayByteToString(nation,variableLength);
            readLength = readLength + variableLength + 3;

            variableLength = information[readLength + 2];
            for(int i = 0; i < variableLength; i++){
                temp[i] = information[readLength + 3 + i];
            }
            byte[] hometown = new byte[variableLength];
            System.arraycopy(temp,0,hometown,0, variableLength);
            IDInformation.hometown = arrayByteToString(hometown,variableLength);
            readLength = readLength + variableLength + 3;

            variableLength = information[readLength + 2];
            for(int i = 0; i < variableLength; i++){
                temp[i] = information[readLength + 3 + i];
            }
            byte[] country = new byte[variableLength];
            System.arraycopy(temp,0,country,0, variableLength);
            IDInformation.country = arrayByteToString(country,variableLength);
            readLength = readLength + variableLength + 3;

            variableLength = information[readLength + 2];
            for(int i = 0; i < variableLength; i++){
                temp[i] = information[readLength + 3 + i];
            }
            byte[] HK_Macao_Taiwan_OverseasOuterCode = new byte[variableLength];
            System.arraycopy(temp,0,HK_Macao_Taiwan_OverseasOuterCode,0, variableLength);
            IDInformation.HK_Macao_Taiwan_OverseasOuterCode = arrayByteToString(HK_Macao_Taiwan_OverseasOuterCode,variableLength);
            readLength = readLength + variableLength + 3;

            variableLength = information[readLength + 2];
            for(int i = 0; i < variableLength; i++){
                temp[i] = information[readLength + 3 + i];
            }
            byte[] account = new byte[variableLength];
            System.arraycopy(temp,0,account,0, variableLength);
            IDInformation.account = arrayByteToString(account,variableLength);
        }else {
            IDInformation.result = t_Re;
            return IDInformation;
        }
        return IDInformation;
    }

    /**
     * Reads FF 58 with cardSlot in byte 2 and walks seven records with the same layout as
     * getBasicPersonalIDInformation. They become issuerdate, name, rollNumber, birth,
     * staffNumbers, graduationDate and education. The name is taken up to its first zero byte and
     * decoded as GBK.
     */
    public CardSurfaceInformation getCardSurfaceInformation(byte cardSlot){
        byte[] t_ArrComSend = new byte[256];
        byte[] information = new byte[4096];

        Arrays.fill(t_ArrComSend,(byte)0);
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x58;
        t_ArrComSend[2] = cardSlot;
        t_ArrComSend[3] = 0x01;
        t_ArrComSend[4] = 0x00;

        int t_Re = SendDataRe(t_ArrComSend, 5, information);
        CardSurfaceInformation cardSurfaceInformation = new CardSurfaceInformation();
        cardSurfaceInformation.result = t_Re;
        if(t_Re > 0){
            byte[] temp = new byte[128];
            int readLength = 0;
            int variableLength = information[2];
            for(int i = 0; i < variableLength; i++){
                temp[i] = information[3 + i];
            }
            byte[] account = new byte[variableLength];
            System.arraycopy(temp,0,account,0, variableLength);
            cardSurfaceInformation.issuerdate = arrayByteToString(account,variableLength);
            readLength = readLength + variableLength + 3;

            variableLength = information[readLength + 2];
            for(int i = 0; i < variableLength; i++){
                if(information[readLength + 3 + i] != 0){
                    temp[i] = information[readLength + 3 + i];
                }else{
                    byte[] name = new byte[i];
                    System.arraycopy(temp,0,name,0,i);
                    try{
                        cardSurfaceInformation.name = new String(name,"GBK");
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                }
            }
            readLength = readLength + variableLength + 3;

            variableLength = information[readLength + 2];
            for(int i = 0; i < variableLength; i++){
                temp[i] = information[readLength + 3 + i];
            }
            byte[] rollNumber = new byte[variableLength];
            System.arraycopy(temp,0,rollNumber,0,variableLength);
            cardSurfaceInformation.rollNumber = new String(rollNumber);
            readLength = readLength + variableLength + 3;

            variableLength = information[readLength + 2];
            for(int i = 0; i < variableLength; i++){
                temp[i] = information[readLength + 3 + i];
            }
            byte[] birth = new byte[variableLength];
            System.arraycopy(temp,0,birth,0,variableLength);
            cardSurfaceInformation.birth = arrayByteToString(birth,variableLength);
            readLength = readLength + variableLength + 3;

            variableLength = information[readLength + 2];
            for(int i = 0; i < variableLength; i++){
                temp[i] = information[readLength + 3 + i];
            }
            byte[] staffNumbers = new byte[variableLength];
            System.arraycopy(temp,0,staffNumbers,0,variableLength);
            cardSurfaceInformation.staffNumbers = new String(staffNumbers);
            readLength = readLength + variableLength + 3;

            variableLength = information[readLength + 2];
            for(int i = 0; i < variableLength; i++){
                temp[i] = information[readLength + 3 + i];
            }
            byte[] graduationDate = new byte[variableLength];
            System.arraycopy(temp,0,graduationDate,0,variableLength);
            cardSurfaceInformation.graduationDate = new String(graduationDate);
            readLength = readLength + variableLength + 3;

            variableLength = information[readLength + 2];
            for(int i = 0; i < variableLength; i++){
                temp[i] = information[readLength + 3 + i];
            }
            byte[] education = new byte[variableLength];
            System.arraycopy(temp,0,education,0,variableLength);
            cardSurfaceInformation.education = arrayByteToString(education,variableLength);
        }else {
            cardSurfaceInformation.result = t_Re;
            return cardSurfaceInformation;
        }
        return cardSurfaceInformation;
    }

    /**
     * Reads FF 59 with cardSlot in byte 2 and walks five records in the same layout:
     * transportation, startPoint, endPoint, startDate and endData. The two point names are decoded
     * as GBK over exactly their record length.
     */
    public TrafficTicketSpecialOffersInformation getTrafficTicketSpecialOffersInformation(byte cardSlot){

        byte[] t_ArrComSend = new byte[256];
        byte[] information = new byte[4096];

        Arrays.fill(t_ArrComSend,(byte)0);
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x59;
        t_ArrComSend[2] = cardSlot;
        t_ArrComSend[3] = 0x01;
        t_ArrComSend[4] = 0x00;

        int t_Re = SendDataRe(t_ArrComSend, 5, information);
        TrafficTicketSpecialOffersInformation trafficInformation = new TrafficTicketSpecialOffersInformation();
        trafficInformation.result = t_Re;
        if(t_Re > 0){
            byte[] temp = new byte[128];
            int readLength = 0;
            int variableLength = information[2];
            for(int i = 0; i < variableLength; i++){
                temp[i] = information[3 + i];
            }
            byte[] account = new byte[variableLength];
            System.arraycopy(temp,0,account,0, variableLength);
            trafficInformation.transportation = arrayByteToString(account,variableLength);
            readLength = readLength + variableLength + 3;

            variableLength = information[readLength + 2];
            Arrays.fill(temp,(byte)0);
            for(int i = 0; i < variableLength; i++){
                temp[i] = information[readLength + 3 + i];
            }
            try{
                trafficInformation.startPoint = new String(temp,0,variableLength,"GBK");
            }catch (Exception e){
                e.printStackTrace();
            }
            readLength = readLength + variableLength + 3;

            variableLength = information[readLength + 2];
            Arrays.fill(temp,(byte)0);
            for(int i = 0; i < variableLength; i++){
                temp[i] = information[readLength + 3 + i];
            }
            try{
                trafficInformation.endPoint = new String(temp,0,variableLength,"GBK");
            }catch (Exception e){
                e.printStackTrace();
            }
            readLength = readLength + variableLength + 3;

            variableLength = information[readLength + 2];
            for(int i = 0; i < variableLength; i++){
                temp[i] = information[readLength + 3 + i];
            }
            byte[] startDate = new byte[variableLength];
            System.arraycopy(temp,0,startDate,0, variableLength);
            trafficInformation.startDate = arrayByteToString(startDate,variableLength);
            readLength = readLength + variableLength + 3;

            variableLength = information[readLength + 2];
            for(int i = 0; i < variableLength; i++){
                temp[i] = information[readLength + 3 + i];
            }
            byte[] endData = new byte[variableLength];
            System.arraycopy(temp,0,endData,0, variableLength);
            trafficInformation.endData = arrayByteToString(endData,variableLength);
        }else{
            trafficInformation.result = t_Re;
        }
        return trafficInformation;
    }

    /**
     * Sends FF 5A with cardSlot in byte 2. Any reply shorter than 5 bytes, including a failed
     * transfer, gives -1; otherwise byte 4, the first byte after the 4-byte packet header, is
     * returned.
     */
    public byte passwordAuthentication(byte cardSlot){
        byte[] t_ArrComSend = new byte[256];
        byte[] information = new byte[4096];

        Arrays.fill(t_ArrComSend,(byte)0);
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x5A;
        t_ArrComSend[2] = cardSlot;
        t_ArrComSend[3] = 0x01;
        t_ArrComSend[4] = 0x00;
        if(SendDataReApdu(t_ArrComSend, 5, information) < 5) return -1;
        return information[4];
    }

    /**
     * Same pattern as passwordAuthentication with FF 5B: -1 below 5 reply bytes, otherwise reply
     * byte 4.
     */
    public byte passwordUpdate(byte cardSlot){
        byte[] t_ArrComSend = new byte[256];
        byte[] information = new byte[4096];

        Arrays.fill(t_ArrComSend,(byte)0);
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x5B;
        t_ArrComSend[2] = cardSlot;
        t_ArrComSend[3] = 0x01;
        t_ArrComSend[4] = 0x00;
        if(SendDataReApdu(t_ArrComSend, 5, information) < 5) return -1;
        return information[4];
    }

    /**
     * Same pattern with FF 5C: -1 below 5 reply bytes, otherwise reply byte 4.
     */
    public byte passwordUnlock(byte cardSlot){
        byte[] t_ArrComSend = new byte[256];
        byte[] information = new byte[4096];

        Arrays.fill(t_ArrComSend,(byte)0);
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x5C;
        t_ArrComSend[2] = cardSlot;
        t_ArrComSend[3] = 0x01;
        t_ArrComSend[4] = 0x00;
        if(SendDataReApdu(t_ArrComSend, 5, information) < 5) return -1;
        return information[4];
    }

    /**
     * Sends FF 5D with cardSlot in byte 2 and gathers a possibly multi-packet reply into
     * information through SendDataRe.
     */
    public int getEducationAuthenticateCode(byte[] information,byte cardSlot){
        byte[] t_ArrComSend = new byte[256];

        Arrays.fill(t_ArrComSend,(byte)0);
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x5D;
        t_ArrComSend[2] = cardSlot;
        t_ArrComSend[3] = 0x01;
        t_ArrComSend[4] = 0x00;
        return SendDataRe(t_ArrComSend, 5, information);
    }

    /**
     * Same pattern with FF 5E: -1 below 5 reply bytes, otherwise reply byte 4.
     */
    public byte cardAuthentication(byte cardSlot){
        byte[] t_ArrComSend = new byte[256];
        byte[] information = new byte[4096];

        Arrays.fill(t_ArrComSend,(byte)0);
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x5E;
        t_ArrComSend[2] = cardSlot;
        t_ArrComSend[3] = 0x01;
        t_ArrComSend[4] = 0x00;
        if(SendDataReApdu(t_ArrComSend, 5, information) < 5) return -1;
        return information[4];
    }

    /**
     * Same pattern with FF 5F, using a 256-byte reply array: -1 below 5 reply bytes, otherwise
     * reply byte 4.
     */
    public byte IdentityAuthentication(byte cardSlot){
        byte[] t_ArrComSend = new byte[256];
        byte[] information = new byte[256];

        Arrays.fill(t_ArrComSend,(byte)0);
        t_ArrComSend[0] = (byte)0xFF;
        t_ArrComSend[1] = 0x5F;
        t_ArrComSend[2] = cardSlot;
        t_ArrComSend[3] = 0x01;
        t_ArrComSend[4] = 0x00;

        if(SendDataReApdu(t_ArrComSend, 5, information) < 5) return -1;
        return information[4];
    }

    /**
     * Joins the first val bytes as two uppercase hex digits each, with no separator; val must not
     * exceed array.length.
     */
    public static String arrayByteToString(byte[] array,int val){
        String re = "";
        for(int index = 0; index < val; index++){
            re=re+byteToString(array[index]);
        }
        return re;
    }

    /**
     * Example: for 0xA5 the masked value is the int -96, the shift gives -6, and findHex adds 16
     * to get 10, so 'A'. The low half is 5, giving "A5". For non-negative b the high half is
     * already 0..7.
     */
    public static String byteToString(byte b) {
        byte high;
        byte low;
        byte maskHigh = (byte) 0xf0;   // 11110000
        byte maskLow = 0x0f;   // 00001111

        /*
         * 高四位，负数右移后仍为负，由 findHex 处理
         */
        high = (byte) ((b & maskHigh) >> 4);

        /* 低四位
         * 11110010 & 00001111
         * = 00000010
         */
        low = (byte) (b & maskLow);

        StringBuffer buf = new StringBuffer();
        buf.append(findHex(high));
        buf.append(findHex(low));

        return buf.toString();
    }

    /**
     * Values 0..9 become digits and 10..15 become 'A'..'F'. Negative inputs -8..-1 from
     * byteToString's high half first wrap to 8..15.
     */
    private static char findHex(byte b) {
        int t = b;
        // 说明处理负数
        t = t < 0 ? t + 16 : t;

        if ((0 <= t) && (t <= 9)) {
            return (char) (t + '0');
        }

        return (char) (t - 10 + 'A');
    }
}
