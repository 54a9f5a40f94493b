package top.brimetor.cf_base_log

/** The levels CfBaseLogger writes with. */
enum class CFLevel { INFO, WARNING, ERROR }
