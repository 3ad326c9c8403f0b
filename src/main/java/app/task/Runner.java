package app.task;

/**
 * java后台任务管理接口
 *
 */
public interface Runner {

  /**
   * 执行当前的任务
   *
   * @param task 任务体
   * @param <T> 任务的返回结果
   */
  <T> T run(Task<T> task);

  /**
   * 任务接口
   *
   * @param <T> 任务返回的类型
   */
  interface Task<T> {

    /**
     * 任务执行入口
     * @return 任务返回结果
     */
    T execute();
  }
}
