/*
 * Maps each BizIndex, the number this library uses for a barcode kind, to the scanner's attribute
 * names and to Android symbology IDs. It also builds the reverse map from symbology ID to
 * BizIndex. The forward map is built first by a field initializer and the converter is then
 * derived from it, so the two fields must keep this order. The inner Barcode class holds one scan
 * result. Because Barcode is not static, each instance belongs to a BarcodeManager and uses its
 * converter to turn a symbology ID into a BizIndex. getBarcodes hands out the forward map itself,
 * which NewlandBarcodeManager uses to validate BizIndex values.
 */
package com.accenture.biz.util.rfid.newland.reader.barcode;

import android.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * マッピングの実装.<br>
 */
public class BarcodeManager {
    /**
     * Code39の属性の値.
     */
    public final static String ATTR_CODE_39 = "CODE39";
    /**
     * Compositeの属性値.
     */
    public final static String ATTR_COMPOSITE = "COMPOSITE";

    /**
     * Must be initialized before m_barcodeTypeConverter, because generateConverter reads this
     * field. If the two declarations were swapped, this field would still be null while the
     * converter is built, and generateConverter would fail with a NullPointerException.
     */
    private final HashMap<Integer, IBarcodeState> m_barcodes = generateBarcodeMap();
    /**
     * Reverse lookup from symbology ID to BizIndex, for example 258 to 17 and 29 to 16. It is
     * built once, when the object is created.
     */
    private final HashMap<Integer, Integer> m_barcodeTypeConverter = generateConverter();


    /**
     * スキャンバーコードの返し. <br>
     */
    public class Barcode {
        /**
         * The empty-string defaults remain when the matching setter is never called, so a caller
         * can get an empty value rather than null.
         */
        private String encodedBarcode = "";
        private String charBarcode = "";
        /**
         * -1 stays in place when setBarcodeType is never called, or is called with an ID the
         * converter does not contain.
         */
        private int barcodeType = -1;

        public String getEncodedBarcode() {
            return encodedBarcode;
        }

        public String getCharBarcode() {
            return charBarcode;
        }

        public int getBarcodeType() {
            return barcodeType;
        }

        /**
         * バイト列をBase64で符号化して設定する.
         * @param bytes スキャンされたバイト列.
         */
        public void setEncodedBarcode(byte[] bytes) {
            // Base64.DEFAULT wraps long output into lines and ends it with a line terminator, so
            // the stored string can contain newlines.
            encodedBarcode = Base64.encodeToString(bytes, Base64.DEFAULT);
        }

        /**
         * 文字列で変換されたCharBarcode.
         * @param barcode スキャンされたCharBarcode.
         */
        public void setCharBarcode(String barcode) {
            charBarcode = barcode;
        }

        /**
         * BizIndexに準じたバーコード種類の設定.
         * @param code SymbologyID.
         */
        public void setBarcodeType(int code) {
            // A symbology ID found in the converter is translated, so 31 gives 18. An ID with no
            // entry, such as 1, changes nothing, so the field keeps -1 or an earlier value.
            if (m_barcodeTypeConverter == null) {
                barcodeType = -1;
            } else if (m_barcodeTypeConverter.containsKey(code)) {
                barcodeType = m_barcodeTypeConverter.get(code);
            }
        }
    }

    /**
     * BarcodeのBizIndex.<br>
     * どの種類のバーコードを読み込むかの判断基準になります。
     */
    enum BarcodeType{
        /**
         * Numbers not listed, such as 6, 7, 8, 10, 19, 20 and 28, have no constant and no map
         * entry.
         */
        EAN13_JAN13(1), EAN8_JAN8(2), UPC_E(3), UPC_A(4), AZTEC(5), ITF(9),
        CODE_128(11), CODE_93(12), CODE_39(13), CODABAR(14), CODE_32(15), MSI_Plessey(16),
        QR(17), GS1_DATABAR(18), GS1_COMOISITE(21),
        HANXIN(22), GS1_128(23), MAXICODE(24), PDF417(25), DATA_MATRIX(26), MICRO_PDF(27),
        STF(29);

        /**
         * These values are the keys of m_barcodes and the values stored in the converter.
         */
        private final int bizIndex;

        BarcodeType(int index) {
            bizIndex = index;
        }

        public int getBizIndex() {
            return bizIndex;
        }

    }

    /**
     * BarcodeManagerに参考するStateクラス.<br>
     */
    public interface IBarcodeState {
        /**
         * バーコードの属性を返す.<br>
         * @return attr 基準となる属性
         */
        List<String> getAttribute();

        /**
         * AndroidのSymbologyIDを返す.<br>
         * @return attr 基準となるSymbologyID
         */
        List<Integer> getSymbologyID();
    }

    /**
     * BizIndexと属性・SymbologyIDをマッピングする.
     * @return マッピングしたHashMap
     */
    private HashMap<Integer, IBarcodeState> generateBarcodeMap() {
        // Double-brace initialization: an anonymous HashMap subclass fills itself in its instance
        // initializer. Each value is an anonymous IBarcodeState whose getters build a new
        // ArrayList on every call, so changing a returned list does not change the mapping. Each
        // of the 22 BarcodeType constants gets exactly one entry here.
        return new HashMap<Integer, IBarcodeState>() {{
            put(BarcodeType.EAN13_JAN13.getBizIndex(), new IBarcodeState() {
                @Override
                public List<String> getAttribute() {
                    return new ArrayList<String>() {{
                        add("EAN13");
                    }};
                }

                @Override
                public List<Integer> getSymbologyID() {
                    return new ArrayList<Integer>() {{
                        add(8);
                    }};
                }
            });

            put(BarcodeType.EAN8_JAN8.getBizIndex(), new IBarcodeState() {
                @Override
                public List<String> getAttribute() {
                    return new ArrayList<String>() {{
                        add("EAN8");
                    }};
                }

                @Override
                public List<Integer> getSymbologyID() {
                    return new ArrayList<Integer>() {{
                        add(7);
                    }};
                }
            });

            put(BarcodeType.UPC_E.getBizIndex(), new IBarcodeState() {
                @Override
                public List<String> getAttribute() {
                    return new ArrayList<String>() {{
                        add("UPCE");
                    }};
                }

                @Override
                public List<Integer> getSymbologyID() {
                    return new ArrayList<Integer>() {{
                        add(9);
                    }};
                }
            });

            put(BarcodeType.UPC_A.getBizIndex(), new IBarcodeState() {
                @Override
                public List<String> getAttribute() {
                    return new ArrayList<String>() {{
                        add("UPCA");
                    }};
                }

                @Override
                public List<Integer> getSymbologyID() {
                    return new ArrayList<Integer>() {{
                        add(10);
                    }};
                }
            });

            // The entries using IDs from 256 up are AZTEC, QR, PDF417, MICRO_PDF, DATA_MATRIX,
            // MAXICODE, HANXIN and GS1_COMOISITE. Every other entry uses IDs below 40.
            put(BarcodeType.AZTEC.getBizIndex(), new IBarcodeState() {
                @Override
                public List<String> getAttribute() {
                    return new ArrayList<String>() {{
                        add("AZTEC");
                    }};
                }

                @Override
                public List<Integer> getSymbologyID() {
                    return new ArrayList<Integer>() {{
                        add(260);
                    }};
                }
            });

            put(BarcodeType.ITF.getBizIndex(), new IBarcodeState() {
                @Override
                public List<String> getAttribute() {
                    return new ArrayList<String>() {{
                        add("ITF");
                    }};
                }

                @Override
                public List<Integer> getSymbologyID() {
                    return new ArrayList<Integer>() {{
                        add(17);
                    }};
                }
            });

            // CODE_128 and GS1_128 are separate entries with IDs 2 and 3. So a scan reporting 3 is
            // typed as BizIndex 23, not 11.
            put(BarcodeType.CODE_128.getBizIndex(), new IBarcodeState() {
                @Override
                public List<String> getAttribute() {
                    return new ArrayList<String>() {{
                        add("CODE128");
                    }};
                }

                @Override
                public List<Integer> getSymbologyID() {
                    return new ArrayList<Integer>() {{
                        add(2);
                    }};
                }
            });

            put(BarcodeType.CODE_93.getBizIndex(), new IBarcodeState() {
                @Override
                public List<String> getAttribute() {
                    return new ArrayList<String>() {{
                        add("CODE93");
                    }};
                }

                @Override
                public List<Integer> getSymbologyID() {
                    return new ArrayList<Integer>() {{
                        add(14);
                    }};
                }
            });

            // This string equals ATTR_CODE_39 but is written as a literal, so changing one does
            // not change the other.
            put(BarcodeType.CODE_39.getBizIndex(), new IBarcodeState() {
                @Override
                public List<String> getAttribute() {
                    return new ArrayList<String>() {{
                        add("CODE39");
                    }};
                }

                @Override
                public List<Integer> getSymbologyID() {
                    return new ArrayList<Integer>() {{
                        add(13);
                    }};
                }
            });

            // CODE_32, BizIndex 15, has an empty attribute list, so setBarcodeEnabled passes an
            // empty list to the scanner for it. Symbology 35 still converts back to 15.
            put(BarcodeType.CODE_32.getBizIndex(), new IBarcodeState() {
                @Override
                public List<String> getAttribute() {
                    return new ArrayList<>();
                }

                @Override
                public List<Integer> getSymbologyID() {
                    return new ArrayList<Integer>() {{
                        add(35);
                    }};
                }
            });

            put(BarcodeType.CODABAR.getBizIndex(), new IBarcodeState() {
                @Override
                public List<String> getAttribute() {
                    return new ArrayList<String>() {{
                        add("CODABAR");
                    }};
                }

                @Override
                public List<Integer> getSymbologyID() {
                    return new ArrayList<Integer>() {{
                        add(16);
                    }};
                }
            });

            // MSI_Plessey carries two attribute names and two symbology IDs. IDs 28 and 29 both
            // convert back to BizIndex 16, and enabling it passes both names.
            put(BarcodeType.MSI_Plessey.getBizIndex(), new IBarcodeState() {
                @Override
                public List<String> getAttribute() {
                    return new ArrayList<String>() {{
                        add("MSIPLSY");
                        add("PLSY");
                    }};
                }

                @Override
                public List<Integer> getSymbologyID() {
                    return new ArrayList<Integer>() {{
                        add(28);
                        add(29);
                    }};
                }
            });

            put(BarcodeType.QR.getBizIndex(), new IBarcodeState() {
                @Override
                public List<String> getAttribute() {
                    return new ArrayList<String>() {{
                        add("QR");
                    }};
                }

                @Override
                public List<Integer> getSymbologyID() {
                    return new ArrayList<Integer>() {{
                        add(258);
                    }};
                }
            });

            // GS1_DATABAR maps three symbology IDs, 30, 31 and 32, and all of them convert to
            // BizIndex 18.
            put(BarcodeType.GS1_DATABAR.getBizIndex(), new IBarcodeState() {
                @Override
                public List<String> getAttribute() {
                    return new ArrayList<String>() {{
                        add("RSS");
                    }};
                }

                @Override
                public List<Integer> getSymbologyID() {
                    return new ArrayList<Integer>() {{
                        add(30);
                        add(31);
                        add(32);
                    }};
                }
            });

            put(BarcodeType.GS1_COMOISITE.getBizIndex(), new IBarcodeState() {
                @Override
                public List<String> getAttribute() {
                    return new ArrayList<String>() {{
                        // Equal to ATTR_COMPOSITE but written as a literal, so the two must be
                        // kept in step by hand.
                        add("COMPOSITE");
                    }};
                }

                @Override
                public List<Integer> getSymbologyID() {
                    return new ArrayList<Integer>() {{
                        add(270);
                    }};
                }
            });

            put(BarcodeType.HANXIN.getBizIndex(), new IBarcodeState() {
                @Override
                public List<String> getAttribute() {
                    return new ArrayList<String>() {{
                        add("CSC");
                    }};
                }

                @Override
                public List<Integer> getSymbologyID() {
                    return new ArrayList<Integer>() {{
                        add(263);
                    }};
                }
            });

            put(BarcodeType.GS1_128.getBizIndex(), new IBarcodeState() {
                @Override
                public List<String> getAttribute() {
                    return new ArrayList<String>() {{
                        add("UCCEAN128");
                    }};
                }

                @Override
                public List<Integer> getSymbologyID() {
                    return new ArrayList<Integer>() {{
                        add(3);
                    }};
                }
            });

            put(BarcodeType.MAXICODE.getBizIndex(), new IBarcodeState() {
                @Override
                public List<String> getAttribute() {
                    return new ArrayList<String>() {{
                        add("MAXIC");
                    }};
                }

                @Override
                public List<Integer> getSymbologyID() {
                    return new ArrayList<Integer>() {{
                        add(262);
                    }};
                }
            });

            put(BarcodeType.PDF417.getBizIndex(), new IBarcodeState() {
                @Override
                public List<String> getAttribute() {
                    return new ArrayList<String>() {{
                        add("PDF417");
                    }};
                }

                @Override
                public List<Integer> getSymbologyID() {
                    return new ArrayList<Integer>() {{
                        add(256);
                    }};
                }
            });

            put(BarcodeType.DATA_MATRIX.getBizIndex(), new IBarcodeState() {
                @Override
                public List<String> getAttribute() {
                    return new ArrayList<String>() {{
                        add("DM");
                    }};
                }

                @Override
                public List<Integer> getSymbologyID() {
                    return new ArrayList<Integer>() {{
                        add(261);
                    }};
                }
            });

            put(BarcodeType.MICRO_PDF.getBizIndex(), new IBarcodeState() {
                @Override
                public List<String> getAttribute() {
                    return new ArrayList<String>() {{
                        add("MICROPDF");
                    }};
                }

                @Override
                public List<Integer> getSymbologyID() {
                    return new ArrayList<Integer>() {{
                        add(257);
                    }};
                }
            });

            // BizIndex and symbology ID differ here, so the converter maps 25 to 29. It does not
            // map 25 to BizIndex 25, which is PDF417.
            put(BarcodeType.STF.getBizIndex(), new IBarcodeState() {
                @Override
                public List<String> getAttribute() {
                    return new ArrayList<String>() {{
                        add("IND25");
                    }};
                }

                @Override
                public List<Integer> getSymbologyID() {
                    return new ArrayList<Integer>() {{
                        add(25);
                    }};
                }
            });
        }};
    }

    /**
     * HashMap<Integer, IBarcodeState>をHashMap<Integer, Integer>に変換.
     * <p></p>
     * AndroidのSymbologyIDからBizIndexに変換
     */
    public HashMap<Integer, Integer> generateConverter() {
        // Each symbology ID of each entry becomes a key that points at that entry's BizIndex. The
        // IDs in the current map are all distinct. If two entries ever shared one, put would keep
        // whichever came last in HashMap iteration order, and that order is not defined.
        HashMap<Integer, Integer> converter = new HashMap<>();
        for (Map.Entry<Integer, IBarcodeState> e : m_barcodes.entrySet()) {
            int b = e.getKey();
            IBarcodeState s = e.getValue();
            for (Integer i: s.getSymbologyID()) {
                converter.put(i, b);
            }
        }
        // Calling this method again builds a new map from m_barcodes but does not replace
        // m_barcodeTypeConverter.
        return converter;
    }

    /**
     * m_barcodesゲッター.
     * @return BarcodeState
     */
    public HashMap<Integer, IBarcodeState> getBarcodes() {
        // Returns the map itself, not a copy, so changes made through it also change what
        // setBarcodeEnabled accepts. The converter is not rebuilt when that happens.
        return m_barcodes;
    }
}
