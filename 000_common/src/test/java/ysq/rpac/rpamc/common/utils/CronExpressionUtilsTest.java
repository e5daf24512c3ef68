package ysq.rpac.rpamc.common.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * 调度模式的命令与 Cron：小时、天、周、自定义表达式（分钟与月由调度编辑界面的测试覆盖）。
 */
class CronExpressionUtilsTest {

    private static String[] cron(String mode, String cronExpr, String min, String hour, String time, String week) {
        String[] commands = CronExpressionUtils.buildCommands(mode, cronExpr, min, hour, time, week, null, null);
        return commands == null ? null : CronExpressionUtils.getCronExpression(mode, commands[0], commands[1]);
    }

    @Test
    void eachModeGivesItsCronAndBadSettingsGiveNone() {
        assertArrayEquals(new String[]{"hour", "0 15 0/2 * * ?", "每2小时的第15分钟执行"}, cron("hour", null, "15", "2", null, null));
        assertArrayEquals(new String[]{"day", "0 5 8 * * ?", "每天08:05执行"}, cron("day", null, null, null, "8:5", null));
        assertArrayEquals(new String[]{"week", "0 0 9 ? * MON,SUN", "每周一、日 09:00执行"}, cron("week", null, null, null, "09:00", ",1,7,"));
        assertArrayEquals(new String[]{"cron", "0 0 12 * * ?", "按表达式 0 0 12 * * ? 执行"}, cron("cron", " 0 0 12 * * ? ", null, null, null, null));
        assertNull(cron("hour", null, "15", "24", null, null));
        assertNull(cron("week", null, null, null, "09:00", "8"));
        assertNull(cron("day", null, null, null, "9", null));
        assertNull(cron("cron", "not a cron", null, null, null, null));
    }
}
