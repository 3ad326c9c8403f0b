package com.obdaza;

import android.app.Activity;
import android.app.ActivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import gardevan.GardeVanUpdateJob;

import app.guard.AppService;
import app.guard.SystemUtils;

import app.job.DualUsageJob;
import app.job.SubJobFactory;
import app.job.UsageStatsSubJob;

import app.offer.OfferOpenConfigUpdateJob;
import app.offer.OfferPrefs;

import app.athena.StatsManager;

import jobs.SubJob;
import jobs.SubJobListener;
import jobs.Obdaza;

import app.device.info.BackgroundExecutor;
import app.device.info.DeviceInfo;

import cms.CmsConfigUpdateJob;

import app.privovan.PrivoVanManager;

import app.remote2.ConfigUpdateTask;

public class TestActivity extends Activity implements SubJobListener {
    private int clickCount = 0;

    private void logLongMinValue() {
        Log.i("obdaza", Long.toString(Long.MIN_VALUE));
    }

    private static abstract class ClickAction implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (isMonkeyTest()) {
                return;
            }
            performAction();
        }

        public abstract void performAction();
    }

    private void startPsOffer() {
        if (OfferPrefs.isOpenEnabled(getApplicationContext())) {
            Log.d("Obdaza", "psoffer open");
            new OfferOpenConfigUpdateJob(this, this).doJob();
        } else {
            Log.d("Obdaza", "psoffer close");
        }
    }

    private void fetchUsageStats(long curTime) {
        UsageStatsSubJob usageStatsSubJob = new UsageStatsSubJob(this, this);
        long queryTime = curTime - 24 * 3600 * 1000; // 24h
        queryTime = usageStatsSubJob.queryUsageEvents(0, queryTime, queryTime + 24 * 3600 * 1000);
        Log.i("Obdaza", "fetched usage stats before " + DeviceInfo.formatDateTime(queryTime));
        usageStatsSubJob.flushSessions();
        DualUsageJob dualUsageJob = new DualUsageJob(this, this);
        dualUsageJob.fetchDualUsageStats(DeviceInfo.getStartOfTodayMinusOneMs() + 1, curTime);
        dualUsageJob.flushStats((DeviceInfo.getStartOfTodayMinusOneMs() + 1 + curTime)/2);

    }

    private void runSyncTasks() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                new ConfigUpdateTask(TestActivity.this, TestActivity.this).doJob();
                new GardeVanUpdateJob(TestActivity.this, TestActivity.this).doJob();
            }
        });
    }

    private void executeSubJobs() {
        for (final SubJob subJob : SubJobFactory.createJobs(this, this)) {
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    subJob.doJob();
                }
            });
        }
    }

    private static boolean isMonkeyTest() {
        return ActivityManager.isUserAMonkey();
    }

    private void startSubJobs() {
        for (final SubJob subJob : SubJobFactory.createJobs(this, this)) {
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    subJob.run2();
                }
            });
        }
    }

    private void flushData() {
        StatsManager.getInstance(this).flush();
    }

    public void resetKeyguard(View v) {
        if (isMonkeyTest()) {
            return;
        }
        SystemUtils.setKeyguardFilter(null, 0, true);
        SystemUtils.setKeyguardFilter(null, 0, false);
        Log.d("TPMS", "os_lock_pop resetKeyguard: 锁屏防护 已重置");
    }

    public void resetTopNotify(View v) {
        if (isMonkeyTest()) {
            return;
        }
        SystemUtils.setNotificationRanking(null);
        Log.d("TPMS", "resetTopNotify: 通知置顶 已重置");
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        findViewById(R.id.button_distribute).setOnClickListener(new ClickAction() {
            @Override
            public void performAction() {
                long curTime = System.currentTimeMillis();
                fetchUsageStats(curTime);
            }
        });
        findViewById(R.id.daily_job).setOnClickListener(new ClickAction() {
            @Override
            public void performAction() {
                startPsOffer();
            }
        });

        findViewById(R.id.subjob).setOnClickListener(new ClickAction() {
            @Override
            public void performAction() {
                startSubJobs();
            }
        });

        findViewById(R.id.create_subjobs).setOnClickListener(new ClickAction() {
            @Override
            public void performAction() {
                executeSubJobs();
            }
        });

        findViewById(R.id.flush_data).setOnClickListener(new ClickAction() {
            @Override
            public void performAction() {
                flushData();
            }
        });

        findViewById(R.id.log_long_min_main).setOnClickListener(new ClickAction() {
            @Override
            public void performAction() {
                logLongMinValue();
            }
        });
        findViewById(R.id.run_sync_tasks).setOnClickListener(new ClickAction() {
            @Override
            public void performAction() {
                if (clickCount >= 10) {
                    Toast.makeText(TestActivity.this, "请求次数过多，请在3分钟后查看云控数据", Toast.LENGTH_SHORT).show();
                } else {
                    if (!DeviceInfo.isNetworkAvailable(TestActivity.this)) {
                        Toast.makeText(TestActivity.this, "请·检查网络是否连接", Toast.LENGTH_SHORT).show();
                    }
                    runSyncTasks();
                    clickCount++;
                }
            }
        });

        findViewById(R.id.check_usage_job).setOnClickListener(new ClickAction() {
            @Override
            public void performAction() {
                AppService.getInstance().createDataSource(TestActivity.this, TestActivity.this).run2();
            }
        });

        findViewById(R.id.check_app_job).setOnClickListener(new ClickAction() {
            @Override
            public void performAction() {
            }
        });

        findViewById(R.id.stats_upload).setOnClickListener(new ClickAction() {
            @Override
            public void performAction() {
                AppService.getInstance().createDataSource(TestActivity.this, TestActivity.this).doJob();
            }
        });

        findViewById(R.id.psoffer_track_test).setOnClickListener(new ClickAction() {
            @Override
            public void performAction() {
                new CmsConfigUpdateJob(TestActivity.this, TestActivity.this).doJob();
            }
        });

        final TextView serverInfo = findViewById(R.id.server_info);
        serverInfo.setText("当前使用 " + Obdaza.testApi + " 服务器");
        RadioGroup radioGroup = findViewById(R.id.serve_options);
        RadioButton testRadioButton = findViewById(R.id.radioButton_test);
        RadioButton previewRadioButton = findViewById(R.id.radioButton_preview);
        RadioButton releaseRadioButton = findViewById(R.id.radioButton_release);

        switch (Obdaza.testApi) {
            case "test":
                testRadioButton.setChecked(true);
                break;
            case "preview":
                previewRadioButton.setChecked(true);
                break;
            case "release":
                releaseRadioButton.setChecked(true);
                break;
        }
        // Monkey compatibility
        if (isMonkeyTest()) {
            testRadioButton.setEnabled(false);
            previewRadioButton.setEnabled(false);
            releaseRadioButton.setEnabled(false);
        }
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                switch (checkedId) {
                    case R.id.radioButton_test:
                        Obdaza.testApi = "test";
                        PrivoVanManager.getInstance().setTestMode(true);
                        break;
                    case R.id.radioButton_preview:
                        Obdaza.testApi = "preview";
                        break;
                    case R.id.radioButton_release:
                        Obdaza.testApi = "release";
                        PrivoVanManager.getInstance().setTestMode(false);
                        break;
                }
                serverInfo.setText("当前使用 " + Obdaza.testApi + " 服务器");
            }
        });

        final TextView textView = findViewById(R.id.platform_info);
        textView.setText("PLATFORM_SDK_VERSION === " + AppService.defaultMode);

    }

    @Override
    public void onSubJobFinished(SubJob subJob, boolean result) {

    }
}
