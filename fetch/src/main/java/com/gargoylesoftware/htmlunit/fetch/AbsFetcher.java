/*
 * Fetches one task through a list of proxy IPs in worker cells and parses the result through
 * subclass hooks. startFetch hands the task and a shared BooleanVO stop flag to the inherited
 * startThread, and the overridden runCell, isFail and closeCell read them back as params[0] and
 * params[1]. Each runCell call goes to fetchWithIps, which tries randomly picked IPs from its
 * list. For each try it builds a fresh context, calls fetchHtml and isFetchFail, reports the IP
 * through fillIp and closes the context afterwards. The context class is found by reflection from
 * the fourth type argument that a subclass gives this class.
 */
package com.gargoylesoftware.htmlunit.fetch;

import com.gargoylesoftware.htmlunit.execption.FetchException;
import com.gargoylesoftware.htmlunit.execption.ParseHtmlException;
import com.gargoylesoftware.htmlunit.thread.fetch.FetchCellExecutor;
import com.gargoylesoftware.htmlunit.thread.fetch.VarContext;
import com.gargoylesoftware.htmlunit.vo.fetch.BooleanVO;
import com.gargoylesoftware.htmlunit.vo.fetch.FetchBaseVo;
import com.gargoylesoftware.htmlunit.vo.fetch.ITask;
import com.gargoylesoftware.htmlunit.vo.fetch.IpAgent;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import sun.reflect.generics.reflectiveObjects.ParameterizedTypeImpl;

/**
 * Htmlunit FetchWebClient的抓取原则性实现：
 * <p/>
 * 并发在线程中执行
 * 有自动重试多IP的策略
 *
 * @param <Task>         抓取任务
 * @param <HtmlClass>    抓取返回类型
 * @param <T>            解析结果类型   可以是包含多个字段的VO
 * @param <FetchContext> 抓取上下文
 */
public abstract class AbsFetcher<Task extends ITask, HtmlClass, T extends FetchBaseVo, FetchContext extends IContext<HtmlClass>> extends FetchCellExecutor<HtmlClass> implements ICrawlWorker<Task, T> {
    /**
     * Named after the runtime subclass, so log lines show the concrete fetcher.
     */
    protected Log logger = LogFactory.getLog(this.getClass());

    /**
     * Passed unchanged to startThread as the timeout for the worker cells.
     */
    private long threadTimeout = 10000;
    /**
     * This and the socket timeout below are copied into every context by both newFetchContext
     * overloads, so changes only affect contexts built afterwards.
     */
    private Integer connectTimeout = 70;
    private Integer socketTimeout = 1500;

    /**
     * 是否使用代理
     */
    private boolean isproxy = true;

    protected Integer DEFAULT_IP_COUNT = 90;

    /**
     * 每个线程最多尝试的IP次数
     */
    private Integer threadExecCount = 30;

    /**
     * 根据传入的代理IP列表并行采集
     *
     * @param task
     * @param ips
     * @param ipHoldType
     */
    protected List<HtmlClass> startFetch(final Task task, final List<IpAgent> ips, String ipHoldType) throws Exception {
        // Shared by every cell of this run; fetchWithIps checks it before each try.
        BooleanVO finish = new BooleanVO();
        // Task and finish are passed in this order; runCell reads them back as params[0] and
        // params[1], so the order must stay the same.
        List<HtmlClass> result = super.startThread(ipHoldType, ips, this.threadTimeout, task, finish);
        // Set once startThread has returned, so any fetchWithIps loop still running stops before
        // its next IP instead of starting more requests.
        finish.setFinish(Boolean.TRUE);
        return result;
    }

    /**
     * 不使用代理采集
     */
    protected FetchContext newFetchContext() {
        // Same as the proxied overload but leaves ip and port unset, so the context carries only
        // the two timeouts.
        IContext context = createContext();
        context.setConnectTimeout(connectTimeout);
        context.setSocketTimeout(socketTimeout);
        return (FetchContext) context;
    }

    /**
     * 如果是有代理IP
     *
     * @param ip
     * @param port
     */
    protected FetchContext newFetchContext(String ip, Integer port) {
        IContext context = createContext();
        context.setIp(ip);
        context.setPort(port);
        context.setConnectTimeout(connectTimeout);
        context.setSocketTimeout(socketTimeout);
        return (FetchContext) context;
    }

    /**
     * 抓取上下文
     */
    private FetchContext createContext() {
        try {
            // newInstance needs an accessible no-argument constructor; any failure, including the
            // null class returned when no matching superclass is found, is rethrown unchecked.
            return findContextClass(this.getClass()).newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 获得实现类的泛型实际类
     *
     * @param cls
     */
    private Class<FetchContext> findContextClass(Class cls) {
        // Walks up from the runtime class until a generic superclass with exactly four type
        // arguments is found. Example: for MyFetcher extends AbsFetcher<MyTask, Page, MyVo,
        // MyContext> the first step already yields MyContext; for SubFetcher extends MyFetcher the
        // non-generic superclass is skipped and the search continues from MyFetcher.
        Type type = cls.getGenericSuperclass();
        Class clazz = cls.getSuperclass();
        if (clazz != null && type != null) {
            // A subclass that is not generic itself is skipped the same way.
            if (!(type instanceof ParameterizedType)) {
                return findContextClass(clazz);
            }
            ParameterizedType parameterizedType = (ParameterizedType) type;
            Type[] clazzType = parameterizedType.getActualTypeArguments();
            // A generic ancestor with any other number of arguments does not match this class's
            // signature, so the walk goes on above it.
            if (clazzType.length != 4) {
                return findContextClass(clazz);
            }
            Type contextType = clazzType[3];
            // If the context argument is itself generic, e.g. MyContext<Page>, its raw class is
            // what gets instantiated.
            if (contextType instanceof ParameterizedTypeImpl) {
                return (Class) ((ParameterizedTypeImpl) contextType).getRawType();
            } else {
                return (Class) contextType;
            }
        }
        // Reached once the walk passes Object without a match.
        return null;
    }

    /**
     * 实现抓取内容的抽象方法
     *
     * @param task    抓取发起方
     * @param context 抓取上下文
     * @return 返回整理过的原始对象
     */
    protected abstract HtmlClass fetchHtml(Task task, FetchContext context) throws FetchException;

    /**
     * 模板方法：判断是否抓取失败
     *
     * @param htmlClass
     * @param task
     * @return 抓取异常返回TRUE
     */
    protected abstract boolean isFetchFail(HtmlClass htmlClass, Task task);

    /**
     * 解析逻辑
     *
     * @param content
     * @param task
     * @throws ParseHtmlException
     */
    protected abstract T parseHtml(HtmlClass content, Task task) throws ParseHtmlException;

    /**
     * 加入线程池的采集执行，带IP的
     *
     * @param list
     * @param task
     */
    private HtmlClass fetchWithIps(List<IpAgent> list, Task task, VarContext<IContext> cell, BooleanVO finish) {
        // Makes at most min(threadExecCount, list.size()) tries, or min(8, list.size()) when
        // threadExecCount is null; for example 5 IPs with threadExecCount 30 give at most 5 tries.
        // Returns the last fetched result even if it failed, or null when the list is null or no
        // try ran.
        HtmlClass result = null;
        List<IpAgent> resetIps = new ArrayList<>();
        if (list == null) {
            return result;
        }
        FetchContext context = null;
        // IPs are drawn with replacement, so one IP can be tried more than once and another not at
        // all.
        Random random = new Random();
        try {
            for (int i = 0; i < (threadExecCount == null ? 8 : threadExecCount); i++) {
                if (i >= list.size() || (finish != null && finish.isFinish)) {
                    break;
                }
                int j = random.nextInt(list.size());
                try {
                    String ip = list.get(j).getIp();
                    Integer port = list.get(j).getPort();
                    String tmpUrl = list.get(j).getSource();
                    String ipHoldType = list.get(j).getType();

                    // A new context per try; storing it in the cell lets closeCell reach the
                    // client of a try still in progress.
                    context = newFetchContext(ip, port);
                    if (cell != null) {
                        cell.setVar(context);
                    }
                    result = fetchHtml(task, context);
                    // A failed result reports the IP with code 0 and moves on to another random
                    // IP.
                    if (isFetchFail(result, task)) {
                        fillIp(list.get(j), task, 0);
                        resetIps.add(list.get(j));
                        continue;
                    }
                    // Code 1 marks the IP that produced a good result, and the loop ends here.
                    fillIp(list.get(j), task, 1);
                    resetIps.add(list.get(j));
                    break;
                } catch (Exception e) {
                    // An attempt that throws fails its IP like a failed result.
                    logger.warn("fetch error---" + e.getMessage());
                    fillIp(list.get(j), task, 0);
                    resetIps.add(list.get(j));
                } finally {
                    try {
                        // Runs after every try, the successful one included, so the returned
                        // result must not need the context's client afterwards.
                        closeContext(context);
                    } catch (Exception e) {
                        logger.debug("close client error---" + e.getMessage());
                    }
                }
            }
        } finally {
            // Called once per fetchWithIps call with every tried IP in order, repeats included,
            // even when an error escapes the loop.
            feedbackIpsStatus(resetIps);
        }
        return result;

    }

    /**
     * 扩展点，根据业务定制
     *
     * @param ip
     * @param task
     * @param code
     */
    protected void fillIp(IpAgent ip, Task task, Integer code) {

    }

    /**
     * 扩展点，根据业务定制
     *
     * @param resetIps
     */
    protected void feedbackIpsStatus(List resetIps) {

    }


    /**
     * 关闭上下文的客户端
     *
     * @param context
     */
    private void closeContext(FetchContext context) {
        //关闭异步ajax线程
        if (context != null && context.getFetchWebClient() != null) {
            // Each client is closed only if the context holds it, so a context with just a web
            // client or just an HTTP client is handled; the consume step runs last for any
            // non-null context.
            context.getFetchWebClient().asynCloseAllWindows();
        }
        if (context != null && context.getHttpClient() != null) {
            try {
                // A failed HTTP client close is printed and does not stop the consume step below.
                context.closeHttpClient();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (context != null) {
            context.asynAllConsume();
        }

    }

    @Override
    protected HtmlClass runCell(List list, VarContext cell, Object[] params) {
        // Hands this cell's share of IPs to fetchWithIps with the task and stop flag in the order
        // startFetch passed them.
        return (HtmlClass) fetchWithIps(list, (Task) params[0], cell, (BooleanVO) params[1]);
    }

    @Override
    protected Boolean isFail(HtmlClass result, VarContext cell, Object[] params) {
        // Reuses the subclass's isFetchFail, so the executor judges a cell's result by the same
        // rule as each IP try.
        return (Boolean) isFetchFail(result, (Task) params[0]);
    }

    @Override
    public Boolean closeCell(VarContext cell, Object[] params) {
        // Closes whatever context the cell last stored; a cell that never stored one passes null,
        // which closeContext ignores.
        closeContext((FetchContext) cell.getVar());
        return true;
    }

    public long getThreadTimeout() {
        return threadTimeout;
    }

    public void setThreadTimeout(long threadTimeout) {
        this.threadTimeout = threadTimeout;
    }

    public boolean isIsproxy() {
        return isproxy;
    }

    public void setIsproxy(boolean isproxy) {
        this.isproxy = isproxy;
    }

    public Integer getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(Integer connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public Integer getSocketTimeout() {
        return socketTimeout;
    }

    public void setSocketTimeout(Integer socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public Integer getThreadExecCount() {
        return threadExecCount;
    }

    public void setThreadExecCount(Integer threadExecCount) {
        this.threadExecCount = threadExecCount;
    }
}
