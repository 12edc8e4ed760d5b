/*
 * Integer status constants in which zero means success and every error is negative. Several names
 * share a value, so a code alone cannot identify which name produced it.
 */
package com.calritro.react.iccard;

public interface StatusCode {

    /**
     * OK_DLL, JR_OK and IFD_OK are all 0, so a switch can use only one of them.
     */
    int OK_DLL = 0x00;

    int JR_OK = 0x00;         // successful operation
    int IFD_OK = 0x00;         // successful operation


    // 读卡器通讯错误码
    int IFD_ICC_TypeError = -0x01;      // Invalid card type
    int IFD_ICC_NoExist = -0x02;
    int IFD_ICC_NoPower = -0x03;
    int IFD_ICC_NoResponse = -0x04;      // Card does not answer to reset
    int IFD_BadCommand = -0x0D;      // Invalid function command
    int IFD_ConnectError = -0x0B;
    int IFD_ParameterError = -0x0E;
    int IFD_M1_Auth_Error = -0x17;
    int IFD_TypeA_RATS_Error = -0x18;
    int IFD_TypeA_Select_Error = -0x19;
    int IFD_TypeA_Anticoll_Error = -0x1A;
    int IFD_TypeA_MoreCard_Error = -0x1B;
    int IFD_TypeA_Find_Error = -0x1C;
    int IFD_TypeB_Find_Error = -0x16;      // Find Type B
    int IFD_TypeB_attrib_Error = -0x15;
    int IFD_UnConnected = -0x0C;      // 没有连接读卡器
    int IFD_CheckSumError = -0x0F;      // Checksum error
    int IFD_SendAgain = -0x28;
    /**
     * ERROR_HEAD through ERROR_SEND reuse the values -0x0B to -0x0F of IFD_ConnectError,
     * IFD_UnConnected, IFD_BadCommand, IFD_ParameterError and IFD_CheckSumError.
     */
    int ERROR_HEAD = -0x0B;
    int ERROR_RECV = -0x0C;
    int ERROR_XOR = -0x0D;
    int ERROR_TAIL = -0x0E;
    int ERROR_SEND = -0x0F;
    int ERROR_PARAMENT = -0x10;
    int ERROR_HANDLE = -0x11;
    int ERROR_TIME = -0x12;
    int ERROR_LEN = -0x13;


}
