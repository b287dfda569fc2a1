package co.uk.dralavan.approvals.scheduler;

import co.uk.dralavan.approvals.service.ApprovalMaintenanceService;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Named;

/**
 * Scheduled job that runs the maintenance cleanup. Admins can also start the same cleanup through
 * the settings maintenance endpoint.
 */
@Named("approvalMaintenanceJobRunner")
public class ApprovalMaintenanceJobRunner implements JobRunner {

    @ComponentImport
    private final TransactionTemplate transactionTemplate;

    private final ApprovalMaintenanceService approvalMaintenanceService;

    /**
     * Constructor for the approval maintenance job runner.
     *
     * @param transactionTemplate The template for running transactions.
     */
    @Inject
    public ApprovalMaintenanceJobRunner(TransactionTemplate transactionTemplate, ApprovalMaintenanceService approvalMaintenanceService) {
        this.transactionTemplate = transactionTemplate;
        this.approvalMaintenanceService = approvalMaintenanceService;
    }

    /**
     * Runs the job. Triggered by the scheduler. This will look for any inconsistencies in the plugin's data and
     * remove them.
     *
     * @param request The details of the job being run.
     * @return A response containing details of the job's completion.
     */
    @Nullable
    @Override
    public JobRunnerResponse runJob(@Nonnull JobRunnerRequest request) {
        // The cleanup runs inside one transaction. Unlike the expiry and stats jobs, no catch
        // wraps this call, so an exception leaves runJob instead of becoming a failed response.
        transactionTemplate.execute(approvalMaintenanceService::performCleanup);

        // Success is reached only when the cleanup returned without throwing.
        return JobRunnerResponse.success();
    }
}
