/*
 * Turns a TraceInput into a TraceResult describing a login step's outcome, drawing on a fixed
 * catalogue of case codes, each with a message, error type and error category. map first honours
 * an explicit case code, then translates the input's error code, and yields null when neither is
 * present. casesByCode is the catalogue; casesByError and buildCase derive prebuilt results from
 * it, with mapStage supplying a stage when none is given. The companion's maps are built once and
 * shared by every resolver instance.
 */
package top.brimetor.cf_login.trace

import top.brimetor.cf_login.QuaveTiaCommonErrorCode

/**
 * Holds no state of its own, so every instance resolves identically through the shared companion
 * tables.
 */
internal class TraceResultResolver : ErrorMapper {
    /**
     * Order matters: when an input carries both a case code and an error, the case code wins and
     * the error is never looked at.
     */
    override fun map(input: TraceInput): TraceResult? {
        input.caseCode?.let { caseCode ->
            val caseItem = casesByCode[caseCode] ?: casesByCode["C32"]!!
            return caseItem.withDetails(
                stage = input.stage ?: mapStage(caseCode),
                context = input.context
            )
        }

        // The error path uses results prebuilt in casesByError, whose stage buildCase has already
        // set; an error code missing from that map falls back to a freshly built C32 case.
        input.error?.let { error ->
            val caseItem = casesByError[error.code] ?: buildCase("C32")
            // Unlike the case-code path, input.stage is passed here as it is, possibly null, with
            // no mapStage substitution.
            return caseItem.withDetails(
                stage = input.stage,
                context = input.context
            )
        }

        // Reached only when the input has neither a case code nor an error.
        return null
    }

    internal companion object {
        /**
         * Fixed success outcome under code C70, with empty message, error fields and stage and no
         * context; C70 is not a catalogue key, so neither map nor buildCase produces it, and
         * buildCase("C70") would throw.
         */
        val successResult = TraceResult(
            caseCode = "C70",
            result = "success",
            message = "",
            errorType = "",
            errorCategory = "",
            stage = "",
            context = emptyMap()
        )

        /**
         * Catalogue keyed by case code, each key equal to its value's caseCode. Only C30, C30_1
         * and C38 set result to "cancel"; the rest leave result at TraceResult's default, and
         * reportResult reports anything other than "success" or "cancel" through fail. No entry
         * passes a stage, so stages come from the input or from mapStage. C39 and C39_1 differ
         * only in their code.
         */
        val casesByCode: Map<String, TraceResult> = mapOf(
            "C30" to TraceResult("C30", result = "cancel", message = "user cancelled authorization", errorType = "auth_cancel", errorCategory = "cancel"),
            "C30_1" to TraceResult("C30_1", result = "cancel", message = "authorization callback not received", errorType = "auth_timeout", errorCategory = "cancel"),
            "C31" to TraceResult("C31", message = "native capability unavailable", errorType = "native_not_support", errorCategory = "native"),
            "C31_1" to TraceResult("C31_1", message = "authorization app not installed", errorType = "native_not_installed", errorCategory = "native"),
            "C31_2" to TraceResult("C31_2", message = "SDK not registered or initialized", errorType = "native_not_registered", errorCategory = "configuration"),
            "C31_3" to TraceResult("C31_3", message = "authorization not supported", errorType = "native_not_supported", errorCategory = "native"),
            "C31_4" to TraceResult("C31_4", message = "required configuration missing", errorType = "configuration_missing", errorCategory = "configuration"),
            "C31_5" to TraceResult("C31_5", message = "foreground authorization UI unavailable", errorType = "native_ui_unavailable", errorCategory = "native"),
            "C32" to TraceResult("C32", message = "native authorization failed with unknown cause", errorType = "native_auth_exception", errorCategory = "native"),
            "C32_1" to TraceResult("C32_1", message = "native SDK authorization error", errorType = "native_sdk_error", errorCategory = "native"),
            "C32_2" to TraceResult("C32_2", message = "native response invalid", errorType = "native_response_invalid", errorCategory = "response"),
            "C32_3" to TraceResult("C32_3", message = "SDK initialization failed", errorType = "sdk_init_failed", errorCategory = "native"),
            "C32_4" to TraceResult("C32_4", message = "SDK callback registration failed", errorType = "callback_registration_failed", errorCategory = "native"),
            "C32_5" to TraceResult("C32_5", message = "SDK launch rejected", errorType = "sdk_launch_rejected", errorCategory = "native"),
            "C32_6" to TraceResult("C32_6", message = "SDK launch threw an exception", errorType = "sdk_launch_exception", errorCategory = "native"),
            "C32_7" to TraceResult("C32_7", message = "SDK result mapping failed", errorType = "result_mapping_failed", errorCategory = "response"),
            "C32_90" to TraceResult("C32_90", message = "native plugin or method unavailable", errorType = "native_bridge_unavailable", errorCategory = "bridge"),
            "C32_91" to TraceResult("C32_91", message = "native platform exception", errorType = "native_platform_exception", errorCategory = "bridge"),
            "C32_92" to TraceResult("C32_92", message = "native call failed", errorType = "native_call_exception", errorCategory = "bridge"),
            "C33" to TraceResult("C33", message = "credential preparation failed", errorType = "credential_prepare_failed", errorCategory = "client"),
            "C33_1" to TraceResult("C33_1", message = "password login parameter type invalid", errorType = "password_param_invalid", errorCategory = "client"),
            "C34" to TraceResult("C34", message = "phone number invalid", errorType = "phone_invalid", errorCategory = "client"),
            "C35_1" to TraceResult("C35_1", message = "verification code interval limit reached", errorType = "send_code_interval_limit", errorCategory = "client"),
            "C35_2" to TraceResult("C35_2", message = "verification code daily limit reached", errorType = "send_code_day_limit", errorCategory = "client"),
            "C38" to TraceResult("C38", result = "cancel", message = "user exited login", errorType = "user_exit", errorCategory = "cancel"),
            "C39" to TraceResult("C39", message = "phone authentication information invalid", errorType = "invalid_auth_info", errorCategory = "client"),
            "C39_1" to TraceResult("C39_1", message = "phone authentication information invalid", errorType = "invalid_auth_info", errorCategory = "client"),
            "C39_2" to TraceResult("C39_2", message = "required device ID missing", errorType = "device_id_missing", errorCategory = "client"),
            "C39_3" to TraceResult("C39_3", message = "verification code empty", errorType = "verification_code_empty", errorCategory = "client"),
            "C50" to TraceResult("C50", message = "API request failed with unknown cause", errorType = "api_error_unknown", errorCategory = "unknown"),
            "C50_1" to TraceResult("C50_1", message = "HTTP client error", errorType = "http_client_error", errorCategory = "http"),
            "C50_2" to TraceResult("C50_2", message = "HTTP server error", errorType = "http_server_error", errorCategory = "http"),
            "C50_3" to TraceResult("C50_3", message = "API business request rejected", errorType = "business_error", errorCategory = "business"),
            "C50_4" to TraceResult("C50_4", message = "response decoding failed", errorType = "response_decode_error", errorCategory = "response"),
            "C50_5" to TraceResult("C50_5", message = "login response invalid", errorType = "response_invalid", errorCategory = "response"),
            "C50_6" to TraceResult("C50_6", message = "client operation failed", errorType = "client_exception", errorCategory = "client"),
            "C50_7" to TraceResult("C50_7", message = "verification code rejected", errorType = "verification_code_rejected", errorCategory = "business"),
            "C50_8" to TraceResult("C50_8", message = "unexpected HTTP response status", errorType = "unexpected_http_status", errorCategory = "http"),
            "C51" to TraceResult("C51", message = "request failed with unknown cause", errorType = "request_error_unknown", errorCategory = "unknown"),
            "C51_1" to TraceResult("C51_1", message = "connect timeout", errorType = "connect_timeout", errorCategory = "network"),
            "C51_2" to TraceResult("C51_2", message = "send timeout", errorType = "send_timeout", errorCategory = "network"),
            "C51_3" to TraceResult("C51_3", message = "receive timeout", errorType = "receive_timeout", errorCategory = "network"),
            "C51_4" to TraceResult("C51_4", message = "DNS resolution failed", errorType = "dns_error", errorCategory = "network"),
            "C51_5" to TraceResult("C51_5", message = "TLS negotiation failed", errorType = "tls_error", errorCategory = "network"),
            "C51_6" to TraceResult("C51_6", message = "connection failed", errorType = "connection_error", errorCategory = "network"),
            "C51_7" to TraceResult("C51_7", message = "network request cancelled", errorType = "request_cancelled", errorCategory = "network"),
            "C51_8" to TraceResult("C51_8", message = "unknown transport failure", errorType = "transport_unknown", errorCategory = "network"),
            "C51_9" to TraceResult("C51_9", message = "request timeout", errorType = "request_timeout", errorCategory = "network")
        )

        /**
         * Maps QuaveTiaCommonErrorCode values to results built once by buildCase, e.g.
         * sdkInitFailed to C32_3, whose fallback stage is "sdk_init". It depends on casesByCode
         * being declared above it, because buildCase reads that map while this one initializes.
         * Catalogue codes such as C34, C35_1, C39, C50_1 or the C51 network cases have no entry
         * here, so they are reachable only through an explicit case code.
         */
        val casesByError = mapOf(
            QuaveTiaCommonErrorCode.cancelled to buildCase("C30"),
            QuaveTiaCommonErrorCode.callbackTimeout to buildCase("C30_1"),
            QuaveTiaCommonErrorCode.capabilityUnavailable to buildCase("C31"),
            QuaveTiaCommonErrorCode.appNotInstalled to buildCase("C31_1"),
            QuaveTiaCommonErrorCode.sdkNotInitialized to buildCase("C31_2"),
            QuaveTiaCommonErrorCode.notSupported to buildCase("C31_3"),
            QuaveTiaCommonErrorCode.configurationMissing to buildCase("C31_4"),
            QuaveTiaCommonErrorCode.uiUnavailable to buildCase("C31_5"),
            QuaveTiaCommonErrorCode.authFailed to buildCase("C32"),
            QuaveTiaCommonErrorCode.sdkError to buildCase("C32_1"),
            QuaveTiaCommonErrorCode.credentialsInvalid to buildCase("C32_2"),
            QuaveTiaCommonErrorCode.sdkInitFailed to buildCase("C32_3"),
            QuaveTiaCommonErrorCode.callbackRegistrationFailed to buildCase("C32_4"),
            QuaveTiaCommonErrorCode.sdkLaunchRejected to buildCase("C32_5"),
            QuaveTiaCommonErrorCode.sdkLaunchFailed to buildCase("C32_6"),
            QuaveTiaCommonErrorCode.resultMappingFailed to buildCase("C32_7"),
            QuaveTiaCommonErrorCode.pluginUnavailable to buildCase("C32_90"),
            QuaveTiaCommonErrorCode.platformError to buildCase("C32_91"),
            QuaveTiaCommonErrorCode.nativeCallFailed to buildCase("C32_92"),
            QuaveTiaCommonErrorCode.preparationFailed to buildCase("C33"),
            QuaveTiaCommonErrorCode.requestFailed to buildCase("C50"),
            QuaveTiaCommonErrorCode.responseDecodeFailed to buildCase("C50_4"),
            QuaveTiaCommonErrorCode.responseInvalid to buildCase("C50_5"),
            QuaveTiaCommonErrorCode.clientError to buildCase("C50_6"),
            QuaveTiaCommonErrorCode.verificationCodeRejected to buildCase("C50_7"),
        )

        /**
         * Takes the stage in order: the explicit argument, then the entry's own stage, then
         * mapStage(caseCode) when that stage is empty; fixedReason goes to withDetails unchanged.
         */
        fun buildCase(
            caseCode: String,
            stage: String? = null,
            fixedReason: String? = null
        ): TraceResult {
            // Unknown codes throw here instead of falling back to C32; because casesByError calls
            // this during companion initialization, a code listed there but absent from the
            // catalogue would make the companion fail to initialize.
            val case = casesByCode[caseCode]
                ?: throw IllegalArgumentException("Unknown built-in trace case")
            return case.withDetails(
                stage = stage ?: case.stage.ifEmpty { mapStage(caseCode) },
                fixedReason = fixedReason
            )
        }

        // Stage reported when neither the input nor the built-in case names one
        private fun mapStage(caseCode: String): String {
            // Several codes share a stage, e.g. C31_2 and C32_3 both give "sdk_init"; every code
            // not listed, including the C50 and C51 request cases, gets "sdk_callback".
            return when (caseCode) {
                "C31_2" -> "sdk_init"
                "C31_4" -> "configuration"
                "C31_5", "C32_5", "C32_6" -> "sdk_launch"
                "C32_3" -> "sdk_init"
                "C32_4" -> "callback_register"
                "C32_90", "C32_91", "C32_92" -> "native_call"
                "C32_7" -> "result_mapping"
                "C32_2" -> "result_validate"
                else -> "sdk_callback"
            }
        }
    }
}
