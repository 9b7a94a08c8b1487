/*
 * Runs a job of FFmpeg commands one after another as a bound foreground service, tracking progress
 * in a notification and posting sticky FFmpegEvent objects on EventBus. A client binds, reaches
 * the service through MakerBinder and calls processCommands, which sets up the notification and
 * runs the first command. Each onSuccess callback polls the queue and runs the next, so the queue,
 * commandCount and the notification builder are shared across callbacks. When no next command
 * remains, the output file is scanned and a completion event with its path is posted; failures
 * post an event without a path. Each of these endings calls stopSelf.
 */
package gdut.bsx.videoreverser.module.maker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import gdut.bsx.videoreverser.CoreApp;
import gdut.bsx.videoreverser.R;
import gdut.bsx.videoreverser.bean.FFmpegEvent;
import gdut.bsx.videoreverser.bean.OutputFileInfo;
import gdut.bsx.videoreverser.module.share.ShareAchievementActivity;
import gdut.bsx.videoreverser.utils.FFmpegRunner;
import gdut.bsx.videoreverser.utils.FileUtils;
import gdut.bsx.videoreverser.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class CoreMakerService extends Service {
  private NotificationManager notificationManager;
  /**
   * Cleared in onDestroy; callbacks arriving afterwards then neither update progress nor start the
   * next command.
   */
  private boolean running = true;
  /**
   * 唯一的通知ID，用于区分每个通知
   */
  private int notificationId = 110 ;
  private MakerBinder binder = new MakerBinder();

  public class MakerBinder extends Binder {
    /**
     * Bound clients use this to reach the service and call processCommands.
     */
    public CoreMakerService getService() {
      return CoreMakerService.this;
    }
  }

  /**
   * Commands of the current job not yet started; each success callback polls the next one.
   */
  private LinkedList<String> commandQueue;
  /**
   * Total commands in the current job; minus the queue size, it gives the 1-based number of the
   * command now running.
   */
  int commandCount = 1;
  private Notification.Builder notificationBuilder;

  @Override
  public void onCreate() {
    Logger.d("CoreMakerService onCreate");
    super.onCreate();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Logger.d("CoreMakerService onStartCommand");
    return super.onStartCommand(intent, flags, startId);
  }

  @Nullable @Override
  public IBinder onBind(Intent intent) {
    Logger.d("CoreMakerService onBind");
    return binder;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    Logger.d("CoreMakerService onUnbind");
    return super.onUnbind(intent);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    running = false;
    Logger.d("CoreMakerService onDestroy");
  }

  @Override
  public void onRebind(Intent intent) {
    Logger.d("CoreMakerService onRebind");
    super.onRebind(intent);
  }

  /**
   * Starts a job: sets up the foreground notification, copies the commands into the queue and runs
   * only the first one; the rest are chained from onSuccess.
   */
  public void processCommands(@NonNull String[] commands, @NonNull OutputFileInfo fileInfo) {
    // Notification setup must come before the first command, since the callbacks update it, and
    // before an error end, which updates it too.
    initNotification();
    if (commands.length == 0) {
      Logger.warn("handleActionProcess Command empty.");
      finishWithError();
      return;
    }
    commandCount = commands.length;
    commandQueue = new LinkedList<>(Arrays.asList(commands));
    // A null or empty first command ends the job as an error without running the others.
    String firstCommand = commandQueue.poll();
    if (!TextUtils.isEmpty(firstCommand)) {
      executeCommand(firstCommand, fileInfo);
    } else {
      Logger.warn("handleActionProcess firstCommand empty.");
      finishWithError();
    }
  }

  private void executeCommand(@NonNull String command, @NonNull OutputFileInfo fileInfo) {
    // With three commands, the queue holds two after the first poll, so taskId is 1; after the
    // next poll it is 2.
    final int taskId = commandCount - commandQueue.size();
    Logger.d("makeAV execute taskId " + taskId + " in " + commandCount + " \nCommand:" + command);
    // Arguments are split on every single whitespace character, so two spaces in a row yield an
    // empty argument.
    FFmpegRunner.execute(command.split("\\s"), new FFmpegRunner.ExecuteCallback() {
      @Override public void onStart() {
        updateNotification(0);
      }

      @Override public void onProgress(String progressTime) {
        Logger.d("makeAV " + taskId + " onProgress");
        // progressTime must parse as an integer in the same unit as getDuration: 4500 against a
        // duration of 9000 gives 50.
        if (running) {
          // processed time relative to the output duration, as a percentage
          updateNotification(
              (int)(Integer.parseInt(progressTime) * 1.0 / fileInfo.getDuration() * 100));
        }
      }

      // The notification is cancelled and the remaining commands are not run. An event without a
      // file path ends the job as an error, and the service stops.
      @Override public void onFailure(String log) {
        Logger.d("makeAV " + taskId + " onFailure");
        cancelNotification();
        EventBus.getDefault().postSticky(new FFmpegEvent(100));
        stopSelf();
      }

      @Override public void onSuccess() {
        Logger.d("makeAV " + taskId + " onSuccess");
        if (running) {
          String nextCommand = commandQueue.poll();
          // A null or empty command ends the job as a success, so an empty string partway through
          // the array stops the later commands from running.
          if (!TextUtils.isEmpty(nextCommand)) {
            executeCommand(nextCommand, fileInfo);
          } else {
            Logger.warn("makeAV nextCommand empty, makeAV complete.");
            FileUtils.scanFile(CoreApp.getInstance(), fileInfo.getPath());
            finishWithResult(fileInfo.getPath(), fileInfo.getType());
          }
        }
      }

      @Override public void onFinish() {
        Logger.d("handleMakerProcess onEnd");
      }
    });
  }

  private void initNotification() {
    // Day of month and time to the second form the ID: the 7th at 14:05:09 gives "07140509",
    // parsed as 7140509; the largest value, 31235959, fits in an int.
    String timeStamp = new SimpleDateFormat("ddHHmmss", Locale.US).format(new Date());
    notificationId = Integer.parseInt(timeStamp);
    Logger.d("initNotification mNotifyId=" + notificationId);
    notificationManager =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    String channelId = "VideoMaker";
    // Android O and later need a notification channel; older versions build the notification
    // without one.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);
      channel.enableLights(true);
      channel.setLightColor(Color.RED);
      channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      channel.setShowBadge(true);
      channel.setDescription("VEditor Making");
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
      notificationBuilder = new Notification.Builder(CoreApp.getInstance(), channelId);
    } else {
      notificationBuilder = new Notification.Builder(CoreApp.getInstance());
    }
    Notification notification =
        notificationBuilder.setSmallIcon(R.drawable.ic_notification)// 设置状态栏中的小图片，尺寸一般建议在24×24，这个图片同样也是在下拉状态栏中所显示，如果在那里需要更换更大的图片，可以使用setLargeIcon(Bitmap icon)
            .setContentText("0%")
            .setOnlyAlertOnce(true)
            .setContentTitle("正在处理中")
            .setNumber(3)// 显示在右边的小数字
            .setProgress(100, 0, false)// 设置带进度条的通知
            .build();
    // Later updates reuse this ID, so the same notification is redrawn rather than a new one
    // posted.
    startForeground(notificationId, notification);
  }

  /**
   * Ends a successful job: the notification becomes a tappable completion notice, a sticky event
   * carries the path and type, and the service stops.
   */
  private void finishWithResult(String filePath, String type) {
    showCompleteNotification(filePath, type);
    final FFmpegEvent event = new FFmpegEvent(100);
    event.setFilePath(filePath);
    event.setType(type);
    EventBus.getDefault().postSticky(event);
    stopSelf();
  }

  private void finishWithError() {
    // Errors still show the completion notice, with an empty path and type "Unknown", while the
    // event carries no path.
    showCompleteNotification("", "Unknown");
    EventBus.getDefault().postSticky(new FFmpegEvent(100));
    stopSelf();
  }

  private void updateNotification(int progress) {
    Logger.d("updateNotification " + progress);
    // Three commands with one still queued give "Task: 2/3".
    String task = "Task: "+ (commandCount - commandQueue.size()) + "/" +commandCount;
    String progressNumber = " Complete: " + progress + "%";
    // The percentage text is built before this bump: a progress of 0 shows "0%" but sets the bar
    // and event to 1, while values of 80 and above pass unchanged.
    if (progress < 80) progress += 1;
    notificationBuilder.setProgress(100, progress, false);
    notificationBuilder.setContentText(task + progressNumber);
    notificationManager.notify(notificationId, notificationBuilder.build());
    final FFmpegEvent event = new FFmpegEvent(progress);
    event.setTask(task);
    EventBus.getDefault().postSticky(event);
  }

  private void showCompleteNotification(String filePath, String type) {
    notificationBuilder.setContentText("100%");
    // A zero maximum removes the progress bar from the finished notification.
    notificationBuilder.setProgress(0, 0, false);
    notificationBuilder.setContentTitle("处理完成 " + filePath);
    Intent resultIntent = new Intent(this, ShareAchievementActivity.class);
    resultIntent.putExtra("filePath", filePath);
    resultIntent.putExtra("type", type);

    TaskStackBuilder stackBuilder =
        TaskStackBuilder.create(CoreMakerService.this);// 创建栈构建器
    stackBuilder.addParentStack(ShareAchievementActivity.class);// 添加Activity的堆栈
    stackBuilder.addNextIntent(resultIntent);// 添加Intent，该Intent引用显示结果的Activity
    // The job's notification ID is the request code, so each job's PendingIntent carries its own
    // extras and can be sent only once. Tapping it opens ShareAchievementActivity with its parent
    // stack beneath.
    PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(notificationId,
        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);// 获取该组件的PendingIntent
    notificationBuilder.setContentIntent(resultPendingIntent);// 设置完成后的Intent
    notificationBuilder.setAutoCancel(true);// 自动清除
    notificationManager.notify(notificationId, notificationBuilder.build());
  }

  public void cancelNotification() {
    // Removes only the notification of the current job, since notificationId is reset for each
    // job.
    notificationManager.cancel(notificationId);
  }
}
