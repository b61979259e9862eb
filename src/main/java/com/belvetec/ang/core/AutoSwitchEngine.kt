/*
 * Decides, on each probe result, whether a proxy client should keep its current server or move to
 * another one. The decision comes only from the arguments, and the only output is a Decision. The
 * caller must feed the returned newState into the next decide call, because the failure count and
 * the set of failed servers carry over only through that state. Start from initialState.
 */
package com.belvetec.ang.core

/**
 * 断网自动切换引擎（纯函数状态机）。
 *
 * 两态：[State.currentGuid] 为 [State.primaryGuid](home) 或 fallback(下一个未失败节点)。
 * 判定用两层探测：
 *  - activeProbeOk：当前节点的探测结果。
 *  - primaryProbeOk：primary 节点的探测结果（null=不回切）。
 *
 * 决策矩阵：
 *  - 未启用/服务器不足 -> 静默
 *  - activeProbeOk：清零失败计数；若在 fallback 且 primary 又可达 -> 回切
 *  - !activeProbeOk：累计失败；达阈值出场到下一个未失败节点（不环形）
 *  - 全部节点都失败 -> 原地不动
 */
object AutoSwitchEngine {

    /** 累计多少次连续探测失败才出场。 */
    const val FAILURE_THRESHOLD = 2

    /** 探测间隔（毫秒）。 */
    const val PROBE_INTERVAL_MS = 30_000L

    /** 是否允许 fallback 后回切到 primary。 */
    const val RETURN_TO_PRIMARY = true

    /**
     * failedGuids only grows while servers are being swapped. It is emptied only when a brand-new
     * State is built on the return to primary. switchedAway records whether currentGuid differs
     * from primaryGuid.
     */
    data class State(
        val primaryGuid: String,
        val currentGuid: String,
        val consecutiveFailures: Int = 0,
        val failedGuids: Set<String> = emptySet(),
        val switchedAway: Boolean = false,
    )

    sealed interface Action {
        data object Stay : Action
        data class SwitchTo(val guid: String) : Action
    }

    data class Decision(val action: Action, val newState: State)

    fun initialState(primaryGuid: String): State = State(primaryGuid, primaryGuid)

    /**
     * 纯函数：根据当前状态 + 服务器列表 + 两层探测结果，决定动作与下一状态。
     * @param servers 有序服务器 GUID 列表（决定 fallback 顺序）
     * @param enabled 开关是否启用
     * @param activeProbeOk 当前节点探测是否成功
     * @param primaryProbeOk primary 节点探测结果（null = 不尝试回切）
     */
    fun decide(
        state: State,
        servers: List<String>,
        enabled: Boolean,
        activeProbeOk: Boolean,
        primaryProbeOk: Boolean?,
    ): Decision {
        if (!enabled) return Decision(Action.Stay, state)
        if (servers.size < 2) return Decision(Action.Stay, state)
        /**
         * If the current server has been removed from the list, the state is returned unchanged,
         * including its failure count.
         */
        if (state.currentGuid !in servers) return Decision(Action.Stay, state)

        if (activeProbeOk) {
            // 当前节点通 -> 清零失败计数
            val newState = state.copy(consecutiveFailures = 0)
            // The return to primary builds a fresh State, which drops failedGuids and
            // switchedAway.
            return if (state.switchedAway && RETURN_TO_PRIMARY && primaryProbeOk == true) {
                // 之前出场过，primary 恢复 -> 回切 primary
                Decision(Action.SwitchTo(state.primaryGuid), State(state.primaryGuid, state.primaryGuid))
            } else {
                Decision(Action.Stay, newState)
            }
        }

        // 当前节点探测失败
        val failures = state.consecutiveFailures + 1
        if (failures < FAILURE_THRESHOLD) {
            return Decision(Action.Stay, state.copy(consecutiveFailures = failures))
        }

        // 达阈值 -> 出场到下一个未在 failedGuids 里的节点（按原列表顺序；用完则 null -> stay）
        val failedSet = state.failedGuids + state.currentGuid
        /**
         * Example with servers [A,B,C] and A as primary: two failures on A give failedSet {A} and
         * next B. Two failures on B give {A,B} and next C.
         */
        val next = servers.firstOrNull { it != state.currentGuid && it !in failedSet }
        if (next == null) {
            // When every server has failed, the count resets so that two more failures are needed
            // before the list is scanned again. failedGuids is left as it was.
            return Decision(Action.Stay, state.copy(consecutiveFailures = 0))
        }
        return Decision(
            Action.SwitchTo(next),
            State(
                primaryGuid = state.primaryGuid,
                currentGuid = next,
                consecutiveFailures = 0,
                failedGuids = failedSet,
                switchedAway = next != state.primaryGuid,
            ),
        )
    }
}
