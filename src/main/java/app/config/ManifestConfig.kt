/*
 * Builds a configuration tree from an embedded JSON document and answers typed queries against it
 * using slash-separated paths. Before anything is read, top-level entries can be replaced from a
 * file named by a system property. The companion keeps one lazily created shared instance. Each
 * instance parses on its first read, and the override file is read at that same moment, so the
 * property must be set before then. lookup walks the path, getOrThrow turns a miss into an
 * exception, and the four typed getters convert what it returns.
 */
package app.config

import org.json.JSONObject

/**
 * Holds no state apart from its own lazily parsed tree. Instances made separately through
 * createInstance each parse the document and read the override file on their own.
 */
class ManifestConfig {
    /**
     * The getter is given the JVM name parsedManifestJson, so that name, not the default, is what
     * appears in bytecode for this property.
     */
    @get:JvmName("parsedManifestJson")
    private val manifestJson by lazy {
        // Runs on first access through getManifestJson or any getter. Kotlin's default lazy is
        // synchronized, so concurrent first reads parse once. If parsing throws, for example on a
        // malformed override file, nothing is cached and the next access tries again.
        parseManifest()
    }

    /**
     * Gives a single process-wide instance, reachable under three names: sharedInstance, instance
     * and getInstance().
     */
    companion object {
        /**
         * Created once on first use, with synchronized lazy initialization, and reused by every
         * later read of instance or getInstance().
         */
        val sharedInstance by lazy {
            createInstance()
        }
        /**
         * Renames the getter of the alias to instanceAlias on the JVM, so it does not clash with
         * the getInstance() function declared just below.
         */
        @get:JvmName("instanceAlias")
        val instance get() = sharedInstance
        /**
         * Same object as sharedInstance; written as a function for callers that prefer the method
         * form.
         */
        fun getInstance() = sharedInstance

        /** Names a JSON file whose top-level keys replace the embedded ones (points servers at this machine). */
        const val OVERRIDE_PROPERTY = "pata.manifest.override"

        /**
         * Returns a fresh instance on every call, independent of sharedInstance. Its tree is
         * parsed again on its own first read.
         */
        fun createInstance(): ManifestConfig {
            return ManifestConfig()
        }

        /**
         * Parses the embedded text and then lays the override file over it. The override is
         * shallow: each top-level key in the file replaces the whole embedded value under that
         * key. For example, an override of {"api":{"url":"x"}} drops the embedded api/encrypt and
         * api/cmgoUrl, and a later getString("api/encrypt") throws.
         */
        private fun parseManifest(): JSONObject? {
            // Top-level keys name sections, and nested objects are reached by joining keys with
            // "/". For example, getInt("brimetor/report_count") yields 50 and getBoolean("debug")
            // yields false. The dns_config section carries "@serialize": true, so lookup hands
            // that section back as a single JSON string.
            val manifestJson = """{
  "cf_base_analysis": {
    "shushu": {
      "event_url": "https://statistic.platform.example/api/v2/poke/events",
      "user_url": "https://statistic.platform.example/api/v2/poke/users",
      "url": "https://statistic.platform.example/api",
      "aes": true
    },
    "tt": {
      "report_url": "https://app.platform.example/cfops/api/apm/ingest/bulk",
      "aes": false
    }
  },
  "cf_opentelemetry": {
    "collector_end_point": "https://app.platform.example/otlp/v1/traces"
  },
  "biz": "pata",
  "debug": false,
  "pataVer": 1,
  "api": {
    "url": "https://pata.product.example",
    "encrypt": "aes",
    "cmgoUrl": "https://service.platform.example"
  },
  "risk": {
    "url": "https://service.platform.example",
    "encrypt": "aes"
  },
  "applink": {
    "scheme": "pata://"
  },
  "online": {
    "url": "https://service.platform.example",
    "interval": 10,
    "biz": "pata"
  },
  "cf_config": {
    "url": "https://ablab.platform.example"
  },
  "sop": {
    "url": "https://service.platform.example",
    "interval": 10,
    "biz": "pata"
  },
  "cf_login": {
    "url": "https://login.platform.example",
    "biz": "pata"
  },
  "im": {
    "url": "https://service.platform.example"
  },
  "rtl": {
    "url": "mq.platform.example"
  },
  "cos": {
    "referer": "pata.product.example",
    "url": "https://cdn.pata.platform.example",
    "bucketName": "pata-YOUR_COS_APP_ID",
    "bucketRegion": "ap-shanghai"
  },
  "tencent": {
    "appId": "YOUR_QQ_APP_ID",
    "universal": "https://www.product.example/qq_conn/YOUR_QQ_APP_ID",
    "manifest": {
      "TENCENT_APPID": "tencentYOUR_QQ_APP_ID"
    }
  },
  "wechat": {
    "android": {
      "appId": "YOUR_WECHAT_APP_ID"
    },
    "ios": {
      "appId": "YOUR_WECHAT_APP_ID",
      "universal": "https://www.product.example/pata/"
    }
  },
  "redBook": {
    "ios": {
      "appId": "",
      "universal": ""
    },
    "android": {
      "appKey": ""
    }
  },
  "sso": {
    "android": {
      "auth": "9HFpWKiDudFASGvlcVhI40UYaqFe8L+gaEmFOylt7TE6vbcdV5r8gU7i+Cg+sk+jKJSH6Ja8aAH/13Sp/VC/i6tRWq99cYe3VhrQTD0iwm3ttqyeFercOUGcK2QFDvcy95MArJXMrllmviqDLxtdcoJ7KcVDsHeMO6bNlDm7S7tL1D9SYhWU1bSvwmisQH4G0E5j1hRpAz7ZhNmVEb2zlIChSsyA4xDONI3TgI4QisFGPpM3XAzLJfaQ3AfEPofeEOsCePfImqKtd51VOAqcCEKm+SqEFNEZTW2fjqRTv7h="
    },
    "ios": {
      "auth": "1R3dqr+ZGAqvwc9XzDQjpTOcPElnbmD1MzL2U8E9o+0I3YmWp1DA3qcYbrsj7jJAX9EqVeuYAcHf0k4+FtO6ATSOlTQxUq6XGAdyihY4HEAK63lG0dZ0qu/RqLxnx7o+mbTeKwhsSbzZ345PqFzZtKIOM8Ol1phdkgRt1U7vBHWb/OAPqDYnTmeYURjEzaAW93J9c1Q28SDjq6Ace2TXswmoCcH65COMIw95jG4thWPbANMlgs+G6rprSMMlgCpx"
    }
  },
  "brimetor": {
    "report_url": "https://service.platform.example/statistic/poke?biz=pata",
    "expired_time": 2592000,
    "report_count": 50,
    "report_interval": 1000,
    "file_maxsize": 1048576,
    "report_retry_interval": 3
  },
  "shushu": {
    "event_url": "https://statistic.platform.example/api/v2/poke/events",
    "user_url": "https://statistic.platform.example/api/v2/poke/users",
    "url": "https://statistic.platform.example/api",
    "aes": true
  },
  "push": {
    "url": "https://push.platform.example",
    "android": {
      "manifest": {
        "JPUSH_PKGNAME": "com.example.pata",
        "MI_APP_ID": "YOUR_MI_APP_ID",
        "MI_APP_KEY": "YOUR_MI_APP_KEY",
        "VIVO_APPKEY": "YOUR_VIVO_APP_KEY",
        "VIVO_APPID": "YOUR_VIVO_APP_ID",
        "OPPO_APPKEY": "OP-YOUR_OPPO_APP_KEY",
        "OPPO_APPID": "OP-YOUR_OPPO_APP_ID",
        "OPPO_APPSECRET": "OP-YOUR_OPPO_APP_SECRET",
        "HONOR_PUSH_APPID": "YOUR_HONOR_APP_ID",
        "HONOR_APPID": "YOUR_HONOR_APP_ID"
      }
    }
  },
  "upgrade": {
    "url": "https://grayrelease.platform.example",
    "interval": 10,
    "biz": "pata"
  },
  "longlink": {
    "url": "http://phub.platform.example",
    "use_aes": true
  },
  "pay": {
    "biz": "pata",
    "url": "https://pay.platform.example",
    "encrypt": "aes"
  },
  "cfas": {
    "url": "https://cfas.platform.example/",
    "ios_action_set_id": "YOUR_IOS_ACTION_SET_ID",
    "ios_secret_key": "YOUR_IOS_SECRET_KEY",
    "android_action_set_id": "YOUR_ANDROID_ACTION_SET_ID",
    "android_secret_key": "YOUR_ANDROID_SECRET_KEY"
  },
  "tt": {
    "report_url": "https://app.platform.example/cfops/api/apm/ingest/bulk",
    "aes": false
  },
  "douyin": {
    "clientKey": ""
  },
  "logger": {
    "webhook": "https://open.feishu.cn/open-apis/bot/v2/hook/YOUR_WEBHOOK_TOKEN"
  },
  "opentelemetry": {
    "collectorEndpoint": "https://app.platform.example/otlp/v1/traces"
  },
  "cf_launch_perf": {
    "sample_rate": 20
  },
  "cf_spine": {
    "baseline_asset_path": "assets/cf_spines/baseline.json"
  },
  "dns_config": {
    "@serialize": true,
    "http_dns_url": "https://api.resolver.example",
    "ip_config": {
      "*.dev.fwd.platform.example": [
        "10.10.17.93"
      ],
      "ablab.platform.example": [
        "203.0.113.1",
        "203.0.113.2",
        "203.0.113.3",
        "203.0.113.4"
      ],
      "ablabweb.platform.example": [
        "10.10.21.202"
      ],
      "abtest.platform.example": [
        "203.0.113.5"
      ],
      "abtesttest.platform.example": [
        "203.0.113.6"
      ],
      "androidpublisher.platform.example": [
        "203.0.113.7"
      ],
      "app.platform.example": [
        "203.0.113.4",
        "203.0.113.1",
        "203.0.113.2",
        "203.0.113.3"
      ],
      "app.labs.example": [
        "203.0.113.4",
        "203.0.113.3",
        "203.0.113.1",
        "203.0.113.2"
      ],
      "caichong.platform.example": [
        "203.0.113.5"
      ],
      "casdoor-prod.platform.example": [
        "10.10.21.202"
      ],
      "cdn.cms.platform.example": [
        "203.0.113.8",
        "203.0.113.9",
        "203.0.113.10",
        "203.0.113.11",
        "203.0.113.12"
      ],
      "cdn.platform.example": [
        "203.0.113.9",
        "203.0.113.8",
        "203.0.113.10",
        "203.0.113.12",
        "203.0.113.11"
      ],
      "cdn.fitpk.platform.example": [
        "203.0.113.10",
        "203.0.113.8",
        "203.0.113.12",
        "203.0.113.9",
        "203.0.113.11"
      ],
      "cdn.hebao.platform.example": [
        "203.0.113.11",
        "203.0.113.12",
        "203.0.113.9",
        "203.0.113.13",
        "203.0.113.14",
        "203.0.113.10",
        "203.0.113.8"
      ],
      "cdn.heizai.platform.example": [
        "203.0.113.8",
        "203.0.113.11",
        "203.0.113.13",
        "203.0.113.14",
        "203.0.113.10",
        "203.0.113.9",
        "203.0.113.12"
      ],
      "cdn.lookus.platform.example": [
        "203.0.113.14",
        "203.0.113.11",
        "203.0.113.10",
        "203.0.113.12",
        "203.0.113.13",
        "203.0.113.8",
        "203.0.113.9"
      ],
      "cdn.loveus.platform.example": [
        "203.0.113.11",
        "203.0.113.12",
        "203.0.113.13",
        "203.0.113.9",
        "203.0.113.10",
        "203.0.113.14",
        "203.0.113.8"
      ],
      "cdn.lupa.platform.example": [
        "203.0.113.12",
        "203.0.113.8",
        "203.0.113.14",
        "203.0.113.9",
        "203.0.113.11",
        "203.0.113.10",
        "203.0.113.13"
      ],
      "cdn.mua.platform.example": [
        "203.0.113.14",
        "203.0.113.13",
        "203.0.113.8",
        "203.0.113.10",
        "203.0.113.11",
        "203.0.113.9",
        "203.0.113.12"
      ],
      "cdn.package.platform.example": [
        "203.0.113.12",
        "203.0.113.13",
        "203.0.113.14",
        "203.0.113.10",
        "203.0.113.9",
        "203.0.113.8",
        "203.0.113.11"
      ],
      "cdn.pata.platform.example": [
        "203.0.113.13",
        "203.0.113.12",
        "203.0.113.8",
        "203.0.113.9",
        "203.0.113.11",
        "203.0.113.10",
        "203.0.113.14"
      ],
      "cdn.pukutan-test.platform.example": [
        "203.0.113.13",
        "203.0.113.14",
        "203.0.113.12",
        "203.0.113.8",
        "203.0.113.11",
        "203.0.113.9",
        "203.0.113.10"
      ],
      "cdn.suki.platform.example": [
        "203.0.113.14",
        "203.0.113.12",
        "203.0.113.8",
        "203.0.113.9",
        "203.0.113.11",
        "203.0.113.13",
        "203.0.113.10"
      ],
      "cdn.suki.private.platform.example": [
        "203.0.113.8",
        "203.0.113.12",
        "203.0.113.14",
        "203.0.113.9",
        "203.0.113.13",
        "203.0.113.10",
        "203.0.113.11"
      ],
      "cds.platform.example": [
        "203.0.113.5"
      ],
      "cfabtest.platform.example": [
        "203.0.113.1",
        "203.0.113.2",
        "203.0.113.4",
        "203.0.113.3"
      ],
      "cfas.platform.example": [
        "203.0.113.15"
      ],
      "cicd.platform.example": [
        "203.0.113.5"
      ],
      "cms-test.platform.example": [
        "10.10.20.177"
      ],
      "cms.platform.example": [
        "203.0.113.16"
      ],
      "cmsbff-test.platform.example": [
        "10.10.20.177"
      ],
      "cmsportal-test.platform.example": [
        "10.10.20.177"
      ],
      "platform.example": [
        "203.0.113.16"
      ],
      "labs.example": [
        "203.0.113.17"
      ],
      "costapi.platform.example": [
        "203.0.113.5"
      ],
      "db.platform.example": [
        "203.0.113.5"
      ],
      "dify.platform.example": [
        "10.0.12.5"
      ],
      "docker.platform.example": [
        "203.0.113.16"
      ],
      "ecdn.platform.example": [
        "203.0.113.5"
      ],
      "es-log-test.platform.example": [
        "203.0.113.18"
      ],
      "es-log.platform.example": [
        "10.10.21.202"
      ],
      "family.platform.example": [
        "10.0.4.16"
      ],
      "familyweb.platform.example": [
        "203.0.113.5"
      ],
      "feishu-mcp-gateway.platform.example": [
        "10.10.21.202"
      ],
      "flagger-gateway-check.platform.example": [
        "203.0.113.4"
      ],
      "gitlab.platform.example": [
        "10.0.4.2"
      ],
      "google.platform.example": [
        "203.0.113.19",
        "203.0.113.20",
        "203.0.113.21",
        "203.0.113.22",
        "203.0.113.23",
        "203.0.113.24",
        "203.0.113.25"
      ],
      "googlemap.platform.example": [
        "203.0.113.21",
        "203.0.113.19",
        "203.0.113.25",
        "203.0.113.24",
        "203.0.113.22",
        "203.0.113.20",
        "203.0.113.23"
      ],
      "googlepay.platform.example": [
        "203.0.113.26"
      ],
      "googlepaysubtest.platform.example": [
        "203.0.113.26"
      ],
      "grafana-jp.platform.example": [
        "203.0.113.24",
        "203.0.113.19",
        "203.0.113.25",
        "203.0.113.21",
        "203.0.113.20",
        "203.0.113.22",
        "203.0.113.23"
      ],
      "grafana-prod.platform.example": [
        "10.10.25.109"
      ],
      "grafana-test.platform.example": [
        "10.10.20.177"
      ],
      "grafana.platform.example": [
        "203.0.113.27"
      ],
      "grayrelease.platform.example": [
        "203.0.113.4",
        "203.0.113.2",
        "203.0.113.3",
        "203.0.113.1"
      ],
      "gs.platform.example": [
        "203.0.113.5"
      ],
      "gstatic.platform.example": [
        "203.0.113.22",
        "203.0.113.19",
        "203.0.113.21",
        "203.0.113.25",
        "203.0.113.20",
        "203.0.113.23",
        "203.0.113.24"
      ],
      "gsweb.platform.example": [
        "203.0.113.16"
      ],
      "harbor.platform.example": [
        "10.0.4.27"
      ],
      "hebao.product.example": [
        "203.0.113.3",
        "203.0.113.2",
        "203.0.113.1",
        "203.0.113.4"
      ],
      "im.platform.example": [
        "203.0.113.28"
      ],
      "imws.platform.example": [
        "203.0.113.29"
      ],
      "jenkins-prod.platform.example": [
        "10.10.21.202"
      ],
      "jenkins.platform.example": [
        "10.0.4.8"
      ],
      "kibana.log.platform.example": [
        "10.0.4.27"
      ],
      "langfuse.platform.example": [
        "10.10.21.202"
      ],
      "lineapi.platform.example": [
        "203.0.113.7"
      ],
      "location.platform.example": [
        "203.0.113.30"
      ],
      "log.platform.example": [
        "10.10.21.202"
      ],
      "login.platform.example": [
        "203.0.113.3",
        "203.0.113.1",
        "203.0.113.2",
        "203.0.113.4"
      ],
      "loki.platform.example": [
        "203.0.113.5"
      ],
      "lookus.labs.example": [
        "203.0.113.3",
        "203.0.113.2",
        "203.0.113.1",
        "203.0.113.4"
      ],
      "lookus2.labs.example": [
        "203.0.113.24",
        "203.0.113.22",
        "203.0.113.20",
        "203.0.113.19",
        "203.0.113.21",
        "203.0.113.25",
        "203.0.113.23"
      ],
      "lookusbak.labs.example": [
        "203.0.113.4"
      ],
      "mail.platform.example": [
        "203.0.113.31"
      ],
      "momua.platform.example": [
        "203.0.113.5"
      ],
      "mq.platform.example": [
        "203.0.113.32",
        "203.0.113.33",
        "203.0.113.34",
        "203.0.113.35",
        "203.0.113.36",
        "203.0.113.37"
      ],
      "mua.platform.example": [
        "203.0.113.38",
        "203.0.113.39",
        "203.0.113.40",
        "203.0.113.41",
        "203.0.113.42",
        "203.0.113.43",
        "203.0.113.44",
        "203.0.113.3",
        "203.0.113.1",
        "203.0.113.2",
        "203.0.113.4"
      ],
      "mua11.platform.example": [
        "203.0.113.4"
      ],
      "mua4.platform.example": [
        "203.0.113.4"
      ],
      "mua7.platform.example": [
        "203.0.113.4"
      ],
      "mua9.platform.example": [
        "203.0.113.4"
      ],
      "near.labs.example": [
        "203.0.113.17"
      ],
      "oauth2googleapiscom.platform.example": [
        "203.0.113.7"
      ],
      "openvpn-jp.platform.example": [
        "203.0.113.45"
      ],
      "openvpn-sso.platform.example": [
        "203.0.113.46"
      ],
      "openvpn.platform.example": [
        "203.0.113.46"
      ],
      "orc.platform.example": [
        "10.0.4.5"
      ],
      "oss.platform.example": [
        "203.0.113.47",
        "203.0.113.48",
        "203.0.113.49",
        "203.0.113.50",
        "203.0.113.51",
        "203.0.113.52",
        "203.0.113.53"
      ],
      "pata.product.example": [
        "203.0.113.4",
        "203.0.113.3",
        "203.0.113.2",
        "203.0.113.1"
      ],
      "patalink.platform.example": [
        "203.0.113.54"
      ],
      "pay.platform.example": [
        "203.0.113.3",
        "203.0.113.1",
        "203.0.113.4",
        "203.0.113.2"
      ],
      "phub.platform.example": [
        "203.0.113.3",
        "203.0.113.2",
        "203.0.113.4",
        "203.0.113.1"
      ],
      "brand.example": [
        "203.0.113.55"
      ],
      "private.platform.example": [
        "10.10.78.10"
      ],
      "prometheus-remote-prod.platform.example": [
        "203.0.113.25",
        "203.0.113.21",
        "203.0.113.22",
        "203.0.113.24",
        "203.0.113.20",
        "203.0.113.23",
        "203.0.113.19"
      ],
      "pub.platform.example": [
        "203.0.113.5"
      ],
      "pubsubgoogleapiscom-grpc.platform.example": [
        "203.0.113.56"
      ],
      "pubsubgoogleapiscom.platform.example": [
        "203.0.113.7"
      ],
      "push.platform.example": [
        "203.0.113.3",
        "203.0.113.2",
        "203.0.113.1",
        "203.0.113.4"
      ],
      "qiniu.platform.example": [
        "203.0.113.57"
      ],
      "qiqi.labs.example": [
        "203.0.113.58",
        "203.0.113.59",
        "203.0.113.60",
        "203.0.113.61"
      ],
      "rabbitmq.platform.example": [
        "203.0.113.5"
      ],
      "reader.platform.example": [
        "203.0.113.5"
      ],
      "service.platform.example": [
        "203.0.113.2",
        "203.0.113.4",
        "203.0.113.3",
        "203.0.113.1"
      ],
      "share.platform.example": [
        "203.0.113.5"
      ],
      "shushuta.platform.example": [
        "203.0.113.62"
      ],
      "shushuweb.platform.example": [
        "203.0.113.62"
      ],
      "site.platform.example": [
        "203.0.113.63",
        "203.0.113.64"
      ],
      "source.platform.example": [
        "203.0.113.48",
        "203.0.113.53",
        "203.0.113.47",
        "203.0.113.50",
        "203.0.113.51",
        "203.0.113.52",
        "203.0.113.49"
      ],
      "statistic.platform.example": [
        "203.0.113.4",
        "203.0.113.1",
        "203.0.113.2",
        "203.0.113.3"
      ],
      "suki.labs.example": [
        "203.0.113.1",
        "203.0.113.2",
        "203.0.113.3",
        "203.0.113.4"
      ],
      "synology.platform.example": [
        "192.168.5.7"
      ],
      "t.platform.example": [
        "203.0.113.18"
      ],
      "tencentcloudcr.platform.example": [
        "10.10.17.57"
      ],
      "test.platform.example": [
        "10.0.4.5"
      ],
      "testapp.platform.example": [
        "203.0.113.18"
      ],
      "testlog.platform.example": [
        "10.10.20.177"
      ],
      "testmua.platform.example": [
        "203.0.113.6"
      ],
      "testpay.platform.example": [
        "203.0.113.6"
      ],
      "testprivate.platform.example": [
        "10.10.17.93"
      ],
      "testsite.platform.example": [
        "203.0.113.5"
      ],
      "testssl.platform.example": [
        "203.0.113.65"
      ],
      "testsuki.platform.example": [
        "203.0.113.18"
      ],
      "tke-jp.platform.example": [
        "203.0.113.66"
      ],
      "verdaccio.platform.example": [
        "203.0.113.67"
      ],
      "vpn.platform.example": [
        "203.0.113.68"
      ],
      "vsop.platform.example": [
        "10.10.21.202"
      ],
      "www.platform.example": [
        "203.0.113.16"
      ],
      "www.labs.example": [
        "203.0.113.17"
      ],
      "www.brand.example": [
        "203.0.113.55"
      ],
      "www.product.example": [
        "203.0.113.69"
      ],
      "xiuxiu.platform.example": [
        "203.0.113.5"
      ],
      "xuntian.labs.example": [
        "203.0.113.70"
      ],
      "xuntian.brand.example": [
        "203.0.113.70"
      ]
    }
  }
}
"""

            // Only text that starts with "{" is parsed into an object. Any other text produces
            // null, which lookup then reports as a missing key.
            return if (manifestJson.startsWith("{")) {
                // also keeps the parsed object as the return value while the override is merged
                // into it in place.
                JSONObject(manifestJson).also { json ->
                val file = System.getProperty(OVERRIDE_PROPERTY)?.let { java.io.File(it) }
                // isFile is false for a missing path or a directory, so those fall back to the
                // embedded values silently. An existing file with invalid JSON throws instead.
                if (file != null && file.isFile) {
                    val override = JSONObject(file.readText())
                    // put replaces each matching top-level entry and adds keys that were absent.
                    // Nested objects are not merged, and a JSON null in the file is stored as
                    // JSONObject.NULL.
                    override.keys().forEach { key -> json.put(key, override.get(key)) }
                }
            }
            }else{
                null
            }
        }
    }

    /**
     * The separator between path segments. Paths are split on it literally, so a key that itself
     * contains "/" cannot be reached.
     */
    private val MANIFEST_GROUP_SEPARATOR = "/"

    /**
     * Returns the shared parsed tree itself, so any change a caller makes to it is seen by every
     * later lookup on this instance.
     */
    fun getManifestJson(): JSONObject? {
        return manifestJson
    }

    /**
     * Resolves a path such as "api/url" one key at a time. It returns null when the tree is
     * absent, when a step lands on a non-object, when a key is missing, or when the value is JSON
     * null. Trace for "api/url": the split gives ["api","url"]; the root holds "api", an object
     * without the flag; that object holds "url", a String, which is returned.
     */
    private fun lookup(path: String):Any? {
        // json starts at the root and is moved down one level per key. A null tree ends the lookup
        // at once.
        var json: Any? = getManifestJson() ?: return null
        // An empty path splits to [""] and "api/" splits to ["api",""]. Neither key exists, so
        // both resolve to null.
        val keys = path.split(MANIFEST_GROUP_SEPARATOR)
        // The return statements inside forEach are non-local: they leave lookup itself, not just
        // the current iteration.
        keys.forEach { key ->
            val jsonObject = json as? JSONObject ?: return null
            // has is checked first because get would throw for an absent key.
            if (!jsonObject.has(key)){
                return null
            }
            json = jsonObject.get(key)
            // Maps JSONObject.NULL to Kotlin null, so a key stored as null looks the same as a
            // missing key to callers.
            if (json == JSONObject.NULL){
                json = null
            }
            // Objects flagged with "@serialize" are handed out as their JSON text
            val targetJson = json
            // Checked after every step, so the first flagged object met anywhere along the path
            // ends the walk. Any keys left in the path are never applied:
            // "dns_config/http_dns_url" returns the whole dns_config text.
            if (targetJson is JSONObject){
                // optBoolean treats a missing or non-boolean flag as false, so only objects that
                // explicitly carry the flag are serialized.
                if (targetJson.optBoolean("@serialize")){
                    return targetJson.toString()
                }
            }
        }

        // The value reached by the last key: a String, Boolean, Number, JSONArray or JSONObject,
        // as org.json stored it.
        return json
    }

    /**
     * Turns every null from lookup into an IllegalStateException that names the path, so each
     * typed getter fails loudly both on absent keys and on keys whose value is JSON null.
     */
    private fun getOrThrow(path: String): Any {
        return lookup(path) ?: throw IllegalStateException("manifest does not has key:$path,please check is key right or manifest.json")
    }

    /**
     * The default applies only when the key exists but does not hold a String. For example,
     * getString("pataVer", "x") returns "x" because that value is a number. A missing key still
     * throws, and is not answered with the default.
     */
    fun getString(key:String, defaultValue: String? = null): String? {
        val value = getOrThrow(key)
        // A flagged object such as dns_config reaches this line already as a String, so it is
        // returned as its JSON text.
        return (value as? String) ?: defaultValue
    }

    /**
     * Requires a stored JSON boolean. A missing key throws IllegalStateException, and any other
     * type throws ClassCastException, so the string "true" is not accepted.
     */
    fun getBoolean(key: String): Boolean {
        val value = getOrThrow(key)

        // A hard cast: getBoolean("pataVer") fails here because that value is an Integer.
        return value as Boolean
    }

    /**
     * Accepts any JSON number, converting it through Number.toInt.
     * getInt("cf_launch_perf/sample_rate") gives 20, and a stored 2.7 would come back as 2 because
     * the fraction is truncated.
     */
    fun getInt(key: String): Int {
        val value = getOrThrow(key)
        // Strings that hold digits are not converted: a non-Number value throws
        // ClassCastException.
        return (value as Number).toInt()
    }

    /**
     * Accepts any JSON number, so integers widen as well: getDouble("cf_launch_perf/sample_rate")
     * gives 20.0.
     */
    fun getDouble(key: String): Double {
        val value = getOrThrow(key)
        // Missing keys throw IllegalStateException, and non-numeric values throw
        // ClassCastException from this cast.
        return (value as Number).toDouble()
    }
}
