/*
 * Builds lot-range sampling rows (AqlBo) for a sampling scheme and writes them into the scheme's
 * entry. initAqlGBList picks each range's size code from the level table. It reads sample size and
 * Ac from the normal or tightened plan table, with reduced inspection read from the normal table
 * two codes lower. initZeroAql reads sizes from the zero-acceptance table. batchCreateNewEntryRow
 * replaces the entry with the rows from either method.
 */
package kd.qmc.qcbd.business.samplingscheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.qmc.qcbd.common.util.AqlBo;

/**
 * 抽样方案的计数抽样计划：按 GB/T 2828.1 的样本量字码表（表1，一般检验水平 I、II、III）与正常、加严、放宽一次抽样方案表
 * （表2-A、2-B、2-C），以及零接收数（C=0）抽样表，生成各批量范围的抽样行。只含抽样方案下拉提供的检验水平与 AQL 值。
 */
public class SamplingSchemeHelper {

    private static final String ENTRY = "receiveinfoentity";

    /** 批量范围的起始值与截止值（最后一档不封顶） */
    private static final long[] LOT_FROM = {2, 9, 16, 26, 51, 91, 151, 281, 501, 1201, 3201, 10001, 35001, 150001, 500001};
    /**
     * LOT_TO pairs index by index with LOT_FROM; null marks the open last range.
     */
    private static final Long[] LOT_TO = {8L, 15L, 25L, 50L, 90L, 150L, 280L, 500L, 1200L, 3200L, 10000L, 35000L, 150000L,
        500000L, null};

    /** 样本量字码，及正常（加严）检验与放宽检验下各字码的样本量 */
    private static final String CODES = "ABCDEFGHJKLMNPQR";
    /**
     * Indexed by a code's position in CODES.
     */
    private static final int[] SIZES = {2, 3, 5, 8, 13, 20, 32, 50, 80, 125, 200, 315, 500, 800, 1250, 2000};

    /** 表1：各批量范围在一般检验水平 I、II、III 下的样本量字码 */
    private static final String[] LEVEL_CODES = {"AABCCDEFGHJKLMN", "ABCDEFGHJKLMNPQ", "BCDEFGHJKLMNPQR"};
    /**
     * A level's index here selects the same index in LEVEL_CODES.
     */
    private static final List<String> LEVELS = Arrays.asList("I", "II", "III");

    /** 抽样方案提供的 AQL 值；在表2 的 AQL 列（0.010 起）中从第 9 列开始 */
    private static final List<String> AQLS = Arrays.asList("0.65", "1.0", "1.5", "2.5", "4.0", "6.5");
    /**
     * AQLS index 0 maps to table column 9.
     */
    private static final int FIRST_AQL_COLUMN = 9;

    /** 严格度：正常、加严、放宽 */
    private static final String NORMAL = "1";
    private static final String TIGHTENED = "2";
    private static final String REDUCED = "3";

    /** 表2-A 一行中从 0/1 起的接收数，-1 为向上箭头，-2 为向下箭头；表2-B 同理 */
    private static final int UP = -1;
    private static final int DOWN = -2;
    /**
     * Ac values depend only on column + letter, so each plan table collapses to one diagonal run
     * indexed by that sum.
     */
    private static final int[] NORMAL_AC = {0, UP, DOWN, 1, 2, 3, 5, 7, 10, 14, 21};
    private static final int[] TIGHTENED_AC = {0, DOWN, 1, 2, 3, 5, 8, 12, 18};

    /** 零接收数抽样表：各批量范围在各 AQL 下的样本量，0 表示全检（样本量取批量截止值） */
    private static final int[][] ZERO_SIZES = {
        {0, 0, 0, 5, 3, 2}, {0, 13, 8, 5, 3, 2}, {20, 13, 8, 5, 3, 3}, {20, 13, 8, 5, 5, 5}, {20, 13, 8, 7, 6, 5},
        {20, 13, 12, 11, 7, 6}, {20, 20, 19, 13, 10, 7}, {47, 29, 21, 16, 11, 9}, {47, 34, 27, 19, 15, 11},
        {53, 42, 35, 23, 18, 13}, {68, 50, 38, 29, 22, 15}, {77, 60, 46, 35, 29, 15}, {96, 74, 56, 40, 29, 15},
        {119, 90, 64, 40, 29, 15}, {143, 102, 64, 40, 29, 15}};

    /**
     * GB/T 2828.1 一次抽样：每个批量范围一行，样本量字码取表1，样本量与 Ac/Re 取严格度对应的表（箭头取其指向的方案）。
     * AQL、检验水平或严格度不在下拉值内时无行。
     */
    public static List<AqlBo> initAqlGBList(String aqlValue, String inspectionLevel, String strictness,
        String samplingType) {
        List<AqlBo> rows = new ArrayList<>(LOT_FROM.length);
        int column = AQLS.indexOf(aqlValue);
        int level = LEVELS.indexOf(inspectionLevel);
        // An unknown AQL, level or strictness yields an empty list.
        if (column < 0 || level < 0 || !Arrays.asList(NORMAL, TIGHTENED, REDUCED).contains(strictness)) {
            return rows;
        }
        column += FIRST_AQL_COLUMN;
        for (int i = 0; i < LOT_FROM.length; i++) {
            // The level string holds one code per lot range, in the same order as LOT_FROM.
            char code = LEVEL_CODES[level].charAt(i);
            int letter = CODES.indexOf(code);
            // Reduced inspection reads the normal table two codes lower, never below code A, but
            // the row keeps the original code.
            int[] plan = TIGHTENED.equals(strictness) ? tightenedPlan(letter, column)
                : normalPlan(REDUCED.equals(strictness) ? Math.max(letter - 2, 0) : letter, column);
            // Re is always Ac + 1.
            rows.add(new AqlBo(LOT_FROM[i], LOT_TO[i], String.valueOf(code), SIZES[plan[0]], plan[1], plan[1] + 1));
        }
        return rows;
    }

    /**
     * 零接收数抽样：每个批量范围一行，Ac 0、Re 1，样本量取零接收数抽样表（全检时为批量截止值）。AQL 不在下拉值内时无行。
     */
    public static List<AqlBo> initZeroAql(String aqlValue, String samplingType) {
        List<AqlBo> rows = new ArrayList<>(LOT_FROM.length);
        int column = AQLS.indexOf(aqlValue);
        if (column < 0) {
            return rows;
        }
        for (int i = 0; i < LOT_FROM.length; i++) {
            int size = ZERO_SIZES[i][column];
            // Zero entries occur only in the first two ranges, where a cutoff exists. Example:
            // "0.65" for range 2–8 gives size 8.
            rows.add(new AqlBo(LOT_FROM[i], LOT_TO[i], null, size == 0 ? LOT_TO[i].intValue() : size, 0, 1));
        }
        return rows;
    }

    /**
     * 以抽样行替换抽样方案的分录：每个 AqlBo 一行
     */
    public static void batchCreateNewEntryRow(IDataModel model, List<AqlBo> aqlBos) {
        // Existing rows are discarded first, so the entry holds exactly the given rows.
        model.deleteEntryData(ENTRY);
        for (AqlBo aqlBo : aqlBos) {
            int row = model.createNewEntryRow(ENTRY);
            model.setValue("batchinitialvalue", aqlBo.getBatchInitialValue(), row);
            model.setValue("batchcutoffvalue", aqlBo.getBatchCutOffValue(), row);
            model.setValue("samplingsizecode", aqlBo.getSamplingSizeCode(), row);
            model.setValue("samplingsize", aqlBo.getSamplingSize(), row);
            // Ac is stored both as text in acstr and as a number in ac.
            model.setValue("acstr", String.valueOf(aqlBo.getAc()), row);
            model.setValue("ac", aqlBo.getAc(), row);
            model.setValue("re", aqlBo.getRe(), row);
        }
    }

    /**
     * 表2-A：字码所在行、AQL 所在列的方案，{字码序号, Ac}；箭头取其指向的第一个方案（连同它的样本量）
     */
    private static int[] normalPlan(int letter, int column) {
        // Example for AQL 1.0 (column 10): code A gives k = -4, so size index 4 (13) with Ac 0.
        // Code F gives k = 1, an up arrow, so index 4 with Ac 0. Code G gives k = 2, a down arrow,
        // so index 7 (50) with Ac 1.
        int k = column + letter - 14;
        if (k < 0) {
            return new int[] {14 - column, 0};
        }
        if (k >= NORMAL_AC.length) {
            // Past the end of the run, the last Ac is kept and the size code moves down by the
            // overshoot.
            return new int[] {letter - (k - NORMAL_AC.length + 1), NORMAL_AC[NORMAL_AC.length - 1]};
        }
        if (NORMAL_AC[k] == UP) {
            return new int[] {letter - 1, 0};
        }
        return NORMAL_AC[k] == DOWN ? new int[] {letter + 1, NORMAL_AC[k + 1]} : new int[] {letter, NORMAL_AC[k]};
    }

    /**
     * 表2-B：同表2-A，0/1 方案比正常检验低两行
     */
    private static int[] tightenedPlan(int letter, int column) {
        // Example for column 10: code H gives k = 1, a down arrow, so index 8 (80) with Ac 1; code
        // G gives k = 0, so index 6 (32) with Ac 0.
        int k = column + letter - 16;
        if (k < 0) {
            return new int[] {16 - column, 0};
        }
        if (k >= TIGHTENED_AC.length) {
            return new int[] {letter - (k - TIGHTENED_AC.length + 1), TIGHTENED_AC[TIGHTENED_AC.length - 1]};
        }
        return TIGHTENED_AC[k] == DOWN ? new int[] {letter + 1, TIGHTENED_AC[k + 1]} : new int[] {letter, TIGHTENED_AC[k]};
    }
}
