package com.lorsalix.backuphelper.Base.AbstractNetwork;

import com.lorsalix.backuphelper.Base.Algo.AlgoConv;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Common.Copyable;
import com.lorsalix.backuphelper.Base.Common.DeepCloneable;

public class ANAddress implements Comparable<ANAddress>, Cloneable, DeepCloneable, Copyable
{
            /**
             * Four octets packed by AlgoConv.bytes2int; check treats 0 as unset.
             */
            public int                      m_ip;
            /**
             * Stored signed, so ports above 32767 become negative; for example 65535 is kept as
             * -1, and toString masks it back with 0xFFFF.
             */
            public short                    m_port;

            /**
             * Clears both fields, after which check returns false.
             */
            public void                     reset()
                                            {
                                                m_ip            = 0;
                                                m_port          = 0;
                                            }

            /**
             * True only when both ip and port are nonzero, so an all-zero address or port 0 is
             * rejected.
             */
            public boolean                  check()
                                            {
                                                if(m_ip == 0)
                                                    return false;

                                                if(m_port == 0)
                                                    return false;

                                                return true;
                                            }

            /**
             * Parses "a.b.c.d" or "a.b.c.d:port" and returns true on success. Any failure returns
             * false, and errors from Integer.parseInt are caught. Without a port part, m_port
             * keeps its previous value.
             */
            public boolean                  fromString(String strAddress)
                                            {
                                                boolean bResult = false;

                                                try
                                                {
                                                    if( strAddress == null ||
                                                        strAddress.length() == 0)
                                                        return bResult;

                                                    String strPort = null;
                                                    String strAddrs[];

                                                    boolean bContainPort = strAddress.contains(":");

                                                    if(!bContainPort)
                                                        strAddrs = AlgoString.split(strAddress, ".");
                                                    else
                                                    {
                                                        strAddrs = AlgoString.split(strAddress.substring(0, strAddress.lastIndexOf(":")), ".");
                                                        strPort = strAddress.substring(strAddress.lastIndexOf(":") + 1);
                                                    }

                                                    // Exactly four parts are required; any other count
                                                    // falls through to return false without touching the
                                                    // fields.
                                                    if(strAddrs.length == 4)
                                                    {
                                                        byte[] btAddrs = new byte[4];

                                                        for(int i=0; i<strAddrs.length; ++i)
                                                        {
                                                            // Every octet, and then the port, is range-checked
                                                            // before any field changes, so an early return
                                                            // leaves the address as it was.
                                                            int nAddr = Integer.parseInt(strAddrs[i]);
                                                            if(nAddr < 0 || nAddr > 255)
                                                                return bResult;

                                                            // Values from 128 to 255 become negative bytes; for
                                                            // example 192 is stored as -64, and toString undoes
                                                            // this with & 0xFF.
                                                            btAddrs[i] = (byte)nAddr;
                                                        }

                                                        if(strPort != null)
                                                        {
                                                            int nTempPort = Integer.parseInt(strPort);
                                                            if(nTempPort < 0 || nTempPort > 65535)
                                                                return bResult;

                                                            // The cast keeps the low 16 bits, so 8080 stays 8080
                                                            // while 65535 becomes -1.
                                                            m_port = (short)nTempPort;
                                                        }

                                                        // Assigned last, once all parsing and range checks
                                                        // have passed.
                                                        m_ip = AlgoConv.bytes2int(btAddrs, 0, 4);
                                                        bResult = true;
                                                    }
                                                }
                                                catch(Exception e)
                                                {

                                                }

                                                return bResult;
                                            }

    @Override
            public String                   toString()
                                            {
                                                String strResult = null;

                                                try
                                                {
                                                    byte btAddrs[] = new byte[4];

                                                    AlgoConv.int2bytes(m_ip, btAddrs, 0, 4);

                                                    StringBuffer sb = new StringBuffer();

                                                    for(int i=0; i<4; ++i)
                                                    {
                                                        // Masking with 0xFF turns a signed byte back into
                                                        // the range 0 to 255; for example -64 prints as 192.
                                                        int nAdd = btAddrs[i] & 0xFF;
                                                        sb.append(nAdd);
                                                        if(i != 3)
                                                            sb.append(".");
                                                    }

                                                    // Same idea for the port: (short)-1 & 0xFFFF gives
                                                    // 65535.
                                                    int nPort = m_port & 0xFFFF;
                                                    sb.append(":");
                                                    sb.append(nPort);

                                                    strResult = sb.toString();
                                                }
                                                catch(Exception e)
                                                {

                                                }

                                                return strResult;
                                            }

    @Override
            public ANAddress                clone()
                                            {
                                                ANAddress ret;
                                                try
                                                {
                                                    ret = new ANAddress();
                                                    ret.m_ip = m_ip;
                                                    ret.m_port = m_port;
                                                }
                                                catch(Exception e)
                                                {
                                                    ret = null;
                                                }
                                                return ret;
                                            }

    @Override
            public boolean                  copyFrom(Copyable src)
                                            {
                                                boolean bResult;

                                                if(src == null)
                                                {
                                                    reset();
                                                    bResult = false;
                                                }
                                                else
                                                {
                                                    ANAddress pracsrc = (ANAddress)src;

                                                    m_ip    =  pracsrc.m_ip;
                                                    m_port  =  pracsrc.m_port;
                                                    bResult = true;
                                                }

                                                return bResult;
                                            }

    @Override
            public DeepCloneable            cloneDeep()
                                            {
                                                return clone();
                                            }

    @Override
            public int                      compareTo(ANAddress o)
                                            {
                                                if(m_ip < o.m_ip)
                                                    return -1;
                                                else if(m_ip > o.m_ip)
                                                    return 1;

                                                if(m_port < o.m_port)
                                                    return -1;
                                                else if(m_port > o.m_port)
                                                    return 1;

                                                return 0;
                                            }
}
